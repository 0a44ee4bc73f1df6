/*
 * Maps positions in 0..1 to colours through a sorted map of stops, with a base colour used when
 * the map is empty. colorAt normalises a matrix value against a min/max range and blends the two
 * nearest stops linearly. The palette's stop-changing methods clear hashCache, so getHash rebuilds
 * a SHA-256 digest of the base colour and stops when next asked. Edits made through the map
 * returned by getStops, or to baseColor, leave the cached hash as it was. copy builds a palette
 * with new Color2 objects.
 */
package fractal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Класс - палитра
 */
public final class Palette {

    protected TreeMap<Double, Color2> stops;
    public Color2 baseColor;
    public String hashCache;
    public long id;
    public String name, dt, guid, appGuid;

    /**
     * Конструктор палитры
     */
    public Palette() {
        super();
        // The TreeMap keeps stops sorted by position, which floorKey and ceilingKey in colorAt
        // depend on.
        this.stops = new TreeMap<>();
        this.hashCache = "";
        this.id = -1;
        this.name = "";
        this.dt = "";
        this.guid = "";
        this.appGuid = "";
        // A new palette starts with no stops and a black base colour.
        reset();
    }

    /**
     * Сброс палитры - базовый цвет
     */
    private void reset() {
        stops.clear();
        baseColor = new Color2(Short.valueOf((short)0), Short.valueOf((short)0), Short.valueOf((short)0));
    }

    /**
     * Загрузка стандартных цветов палитры
     */
    public final void loadDefaults() {
        reset();
        // Four stops from 0.0 to 1.0 span the whole range that colorAt looks up.
        addStop(0.0, new Color2((short) 0, (short) 46, (short) 191));
        addStop(0.09733396, new Color2((short) 255, (short) 255, (short) 255));
        addStop(0.29323975, new Color2((short) 255, (short) 199, (short) 0));
        addStop(1.0, new Color2((short) 0, (short) 0, (short) 0));
    }

    /**
     * Получение определений цветов
     * @return 
     */
    public final TreeMap<Double, Color2> getStops() {
        // Returns the live map, not a copy, so changes made through it do not clear hashCache.
        return stops;
    }

    /**
     * Установка определений цветов
     * @param _STOPS 
     */
    public final void setStops(TreeMap<Double, Color2> _STOPS) {
        // Keeps the given map itself, so later changes the caller makes to it show up in this
        // palette.
        stops = _STOPS;
        hashCache = "";
    }

    /**
     * Добавить цвет - в список
     * @param _Z
     * @param _COLOR
     */
    public final void addStop(Double _Z, Color2 _COLOR) {
        stops.put(_Z, _COLOR);
        hashCache = "";
    }

    /**
     * Заменить цвет - в списке
     * @param _Z
     * @param _COLOR
     * @return 
     */
    public final boolean replaceStop(Double _Z, Color2 _COLOR) {
        boolean ret = false;
        // Only an existing position is replaced. A new position returns false and adds nothing,
        // and a key mapped to a null colour counts as absent.
        Color2 itemColor = stops.get(_Z);
        if (itemColor != null) {
            stops.remove(_Z);
            stops.put(_Z, _COLOR);
            ret = true;
            hashCache = "";
        }
        return ret;
    }

    /**
     * Убрать цвет - из списка
     * @param _Z
     * @return 
     */
    public final boolean removeStop(Double _Z) {
        boolean ret = false;
        // Returns false, with the cache untouched, when no colour is stored at this position.
        Color2 itemColor = stops.get(_Z);
        if (itemColor != null) {
            stops.remove(_Z);
            ret = true;
            hashCache = "";
        }
        return ret;
    }

    /**
     * Сделать копию палитры
     * @return 
     */
    public final Palette copy() {
        Palette ret = new Palette();
        // New Color2 objects keep edits to the copy's colours apart from this palette. Colour
        // names and the palette's id, name and guid are not carried over.
        ret.baseColor = new Color2(baseColor.red, baseColor.green, baseColor.blue);
        for (Map.Entry<Double, Color2> item : stops.entrySet()) {
            Color2 col = item.getValue();
            ret.addStop(item.getKey(), new Color2(col.red, col.green, col.blue));
        }
        return ret;
    }

    /**
     * Преобразовать байты в HEX-строку
     * @param byte_data
     * @return 
     */
    private static String toHex(byte[] byte_data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < byte_data.length; i++) {
            String hex = Integer.toHexString(0xff & byte_data[i]);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
        }
        return result.toString();
    }

    /**
     * Рассчитать SHA-256 хэш
     */
    private void updateHash() {
        hashCache = "";
        // Builds text such as "0-0-0/0.0_0-46-191/..." from the base colour and then each stop in
        // key order, so equal palettes give equal hashes.
        String toHash = Short.valueOf(baseColor.red).toString()
                + "-" + Short.valueOf(baseColor.green).toString()
                + "-" + Short.valueOf(baseColor.blue).toString();
        for (Map.Entry<Double, Color2> item : stops.entrySet()) {
            Color2 col = item.getValue();
            toHash
                    += "/" + item.getKey().toString()
                    + "_" + col.red
                    + "-" + col.green
                    + "-" + col.blue;
        }
        try {
            MessageDigest msgDig = MessageDigest.getInstance("SHA-256");
            msgDig.update(toHash.getBytes());
            hashCache = toHex(msgDig.digest());
        } catch (NoSuchAlgorithmException e) {
            // хэш остаётся пустым
        }
    }

    /**
     * Получение SHA-256 хэша
     * @return 
     */
    public final String getHash() {
        // An empty cache is treated as stale. If the digest fails, the cache stays empty and is
        // retried on the next call.
        if (hashCache.equals("")) {
            updateHash();
        }
        return hashCache;
    }

    /**
     * Цвет, который должен стоять в данной позиции
     * @param _Z значение матрицы
     * @param _MIN_Z
     * @param _MAX_Z
     * @return 
     */ 
    public final Color2 colorAt(int _Z, int _MIN_Z, int _MAX_Z) {
        Double currentPoint;
        // Normalises _Z into 0..1; for example, 30 with range 10..50 gives 0.5. Values outside the
        // range are clamped to the nearest end.
        int diap = _MAX_Z - _MIN_Z;
        currentPoint = ((double) _Z - _MIN_Z) / diap;
        if (currentPoint < 0.0) {
            currentPoint = 0.0;
        } else if (currentPoint > 1.0) {
            currentPoint = 1.0;
        }
        // Without stops every position takes the base colour.
        if (stops.isEmpty()) {
            return new Color2(baseColor.red, baseColor.green, baseColor.blue);
        }
        // These are the nearest stops at or below and at or above the point. Past the outermost
        // stop one side is missing, and the other side is reused for it.
        Double leftKey = stops.floorKey(currentPoint);
        Double rightKey = stops.ceilingKey(currentPoint);
        if (rightKey == null) {
            rightKey = leftKey;
        } else if (leftKey == null) {
            leftKey = rightKey;
        }
        Double indexDiap = rightKey - leftKey;
        // The weights fall linearly with distance and add up to 1. For example, stops at 0.0 and
        // 0.5 with point 0.125 give leftFactor 0.75 and rightFactor 0.25.
        Double leftFactor = (indexDiap - (currentPoint - leftKey)) / indexDiap;
        Double rightFactor = (indexDiap - (rightKey - currentPoint)) / indexDiap;
        short resR, resG, resB;
        // When both sides are the same key, as on an exact stop or beyond the outermost one, that
        // stop's colour is used without blending.
        if (leftKey == rightKey) {
            resR = stops.get(leftKey).red;
            resG = stops.get(leftKey).green;
            resB = stops.get(leftKey).blue;
        } else {
            // Each channel is blended and rounded. For example, red 0 and 255 weighted 0.75 and
            // 0.25 gives round(63.75) = 64.
            resR = (short) Math.round((stops.get(leftKey).red * leftFactor + stops.get(rightKey).red * rightFactor));
            resG = (short) Math.round((stops.get(leftKey).green * leftFactor + stops.get(rightKey).green * rightFactor));
            resB = (short) Math.round((stops.get(leftKey).blue * leftFactor + stops.get(rightKey).blue * rightFactor));
        }
        return new Color2(resR, resG, resB);
    }

}

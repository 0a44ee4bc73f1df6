/*
 * Stores fractal colour presets in a SQLite database through JDBC. Each preset is split into
 * Image, Fractal, Palette, PaletteColor and Color rows. open() must run first: it seeds a missing
 * DB file and cache folder from the assets directory, then opens the connection that every other
 * method uses. Saves go through find-then-insert helpers that reuse matching Fractal, Palette and
 * Color rows, then write the Image row and reload it; loads rebuild the object graph from an Image
 * row through loadFractal and loadPalette. Updates and deletes read the old part keys first and
 * remove Fractal or Palette rows that no Image still references. Most methods catch SQLException
 * and return null or false rather than throwing.
 */
package app.db;

import app.Settings;

import fractal.Color2;
import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class PresetDatabase {
	
	/*
		DB table structure
		------------------

		### Fractal
		_id
		guid
		x
		y
		r
		formula_type
		iterations
		bailout_radius
		smooth_factor
		dt
		app_guid

		### Color
		_id
		guid
		name
		red
		green
		blue
		dt
		app_guid

		### Palette
		_id
		guid
		id_hash
		name
		dt
		app_guid

		### PaletteColor
		_id
		palette_id
		color_id
		color_index
		is_zero

		### Image
		_id
		guid
		name
		fractal_id
		palette_id
		palette_method
		palette_max_matrix_value
		palette_min_matrix_value
		dt
		app_guid
		
	*/
	
	
	public Connection connection = null;
	/**
	 * Working database file; its parent folder also receives the copied cache folder in open().
	 */
	public Path dbPath = null;
	
	/**
	 * Does no I/O; the file is seeded and the connection opened only by open().
	 */
	public PresetDatabase(Path aDbPath){
		this.dbPath = aDbPath;
	}
	
	
	/**
	 * Bundled seed database, copied to dbPath only when dbPath does not exist yet.
	 */
	private static Path getAssetDbPath(){
		return Settings.getAssetsDir().resolve("fractals.db");
	}
	
	
	/**
	 * Bundled cache folder, copied next to the working DB during seeding.
	 */
	private static Path getAssetCachePath(){
		return Settings.getAssetsDir().resolve("cache");
	}
	
	
	/**
	 * Seeding happens only when the working DB file is missing; an existing file is used as is,
	 * and the cache folder is then left alone. Seeding needs both the asset DB and the asset
	 * cache. If the cache is missing, the DB has already been copied by then, so the next call
	 * finds the file and skips seeding. The connection is created once and reused on later calls.
	 * Returns true or throws.
	 */
	public final boolean open() throws FractalException {
		
		File f = new File(this.dbPath.toString());
		if (!f.exists()){
			// check the asset db
			File f_table = new File(getAssetDbPath().toString());
			if (f_table.exists()){
				try {
					// Files.copy fails when the target's parent folder does not exist, so the
					// folders are created first.
					Files.createDirectories(this.dbPath.getParent());
					Files.copy(getAssetDbPath(), this.dbPath);
				} catch (IOException e){
					throw new FractalException("Error while copying DB file.");
				}
				
				f_table = new File(getAssetCachePath().toString());
				if (f_table.exists()){
					// copy the entire cache folder
					try {
						Path from = getAssetCachePath();
						Path to = this.dbPath.getParent().resolve("cache");
						// copyDirectory merges into an existing folder, so the old cache is
						// removed first to keep stale files from mixing with the copied ones.
						if (to.toFile().exists()){
							FileUtils.deleteDirectory(to.toFile());
						}
						FileUtils.copyDirectory(from.toFile(), to.toFile());
						
					} catch (IOException e){
						throw new FractalException("Error while copying cache folder.");
					}
				} else {
					throw new FractalException("Asset cache folder does not exist.");
				}
			} else {
				throw new FractalException("Asset DB file does not exist.");
			}
		}
		
		System.out.println("DB path: " + this.dbPath);
		
		if (this.connection == null){
			try {
				// SQLite JDBC URL built from the path; the file exists at this point because of
				// the check above.
				this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.dbPath);
			} catch (SQLException e){
				System.out.println(e.getMessage());
				throw new FractalException("Could not connect to the DB.");
			}
		}
		return true;
	}
	
	
	/**
	 * Builds lightweight Coloring objects with only id and name set; fractal and palette are not
	 * loaded, so use loadImage for a full object. aSortOrderClause is appended verbatim after
	 * ORDER BY, so it must be a valid ordering expression such as "name" or "_id DESC". On an SQL
	 * error the method returns the rows gathered before the failure.
	 */
	public final ArrayList<Coloring> listImages(String aSortOrderClause){
		ArrayList<Coloring> results = new ArrayList<Coloring>();
		
		try {
			Statement statement = this.connection.createStatement();
			ResultSet resultSet = statement.executeQuery("select _id, guid, name from image ORDER BY " + aSortOrderClause);
			while (resultSet.next()) {
				Coloring image = new Coloring();
				image.id = resultSet.getLong("_id");
				image.name = resultSet.getString("name");
				
				results.add(image);
			}
			statement.close();
		} catch (SQLException e){
			// nothing
		}
		
		return results;
	}
	
	
	/**
	 * Returns null when no row has this _id or on SQL error.
	 */
	private FractalParams loadFractal(Long aId){
		FractalParams f = null;
		
		try {
			PreparedStatement pstmt = this.connection.prepareStatement("SELECT * FROM Fractal WHERE _id = ?");
			pstmt.setLong(1, aId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				
				f = new FractalParams();
				f.id = rs.getLong("_id");
				f.guid = rs.getString("guid");
				f.x = rs.getDouble("x");
				f.y = rs.getDouble("y");
				f.radius = rs.getDouble("r");
				// formula_type holds FormulaType.id, the same value saveFractal and findFractal
				// write.
				f.formulaType = FractalParams.FormulaType.fromId(rs.getInt("formula_type"));
				f.iterations = rs.getInt("iterations");
				f.bailoutRadius = rs.getDouble("bailout_radius");
				f.smoothFactor = rs.getInt("smooth_factor");
				f.dt = rs.getString("dt");
				f.appGuid = rs.getString("app_guid");
			}
			pstmt.close();
		} catch (SQLException e){
			f = null;
		}
		return f;
	}
	
	
	/**
	 * Matches on exact equality of all seven parameter columns, including the doubles, so a value
	 * that differs in its last bit gets its own row. Only the first row of the ORDER BY _id result
	 * is read, so the earliest match wins. Returns null both for no match and for an SQL error,
	 * and saveFractal treats either as "insert".
	 */
	private FractalParams findFractal(FractalParams aFractal){
		if (aFractal == null) { return null; }
		FractalParams f = null;
		
		try {
			PreparedStatement pstmt = this.connection.prepareStatement(
				"SELECT\n" +
				"	fr.*\n" +
				"FROM Fractal fr\n" +
				"WHERE\n" +
				"	fr.x = ?\n" +
				"	and fr.y = ?\n" +
				"	and fr.r = ?\n" +
				"	and fr.formula_type = ?\n" +
				"	and fr.iterations = ?\n" +
				"	and fr.bailout_radius = ?\n" +
				"	and fr.smooth_factor = ?\n" +
				"ORDER BY fr._id"
			);
			pstmt.setDouble(1, aFractal.x);
			pstmt.setDouble(2, aFractal.y);
			pstmt.setDouble(3, aFractal.radius);
			// aFractal.formulaType must be non-null; a null value throws a NullPointerException,
			// which the SQLException handler does not catch.
			pstmt.setInt(4, aFractal.formulaType.id);
			pstmt.setInt(5, aFractal.iterations);
			pstmt.setDouble(6, aFractal.bailoutRadius);
			pstmt.setInt(7, aFractal.smoothFactor);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				
				f = new FractalParams();
				f.id = rs.getLong("_id");
				f.guid = rs.getString("guid");
				f.x = rs.getDouble("x");
				f.y = rs.getDouble("y");
				f.radius = rs.getDouble("r");
				f.formulaType = FractalParams.FormulaType.fromId(rs.getInt("formula_type"));
				f.iterations = rs.getInt("iterations");
				f.bailoutRadius = rs.getDouble("bailout_radius");
				f.smoothFactor = rs.getInt("smooth_factor");
				f.dt = rs.getString("dt");
				f.appGuid = rs.getString("app_guid");
			}
			pstmt.close();
		} catch (SQLException e){
			f = null;
		}
		return f;
	}
	
	
	/**
	 * Reuses a matching row. Otherwise it inserts one, stores the new key in aFractal.id and
	 * returns that same object. guid is written empty, and dt and app_guid are not written.
	 * Returns null on failure.
	 */
	private FractalParams saveFractal(FractalParams aFractal){
		if (aFractal == null){ return null; }
		
		FractalParams f = null;
		
		// does this fractal already exist in the database?
		f = findFractal(aFractal);
		
		// if not, insert it
		if (f == null){
			// f is the caller's own object, so the generated key set below ends up in aFractal.id.
			f = aFractal;
			try {
				PreparedStatement pstmt = this.connection.prepareStatement(
					"INSERT INTO Fractal (guid, x, y, r, formula_type, iterations, bailout_radius, smooth_factor)\n" +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
					Statement.RETURN_GENERATED_KEYS);
				
				pstmt.setString(1, "");
				pstmt.setDouble(2, aFractal.x);
				pstmt.setDouble(3, aFractal.y);
				pstmt.setDouble(4, aFractal.radius);
				pstmt.setInt(5, aFractal.formulaType.id);
				pstmt.setInt(6, aFractal.iterations);
				pstmt.setDouble(7, aFractal.bailoutRadius);
				pstmt.setInt(8, aFractal.smoothFactor);
				
				// A zero row count or a missing generated key is turned into an SQLException, so
				// every failure leads to the same null return.
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not insert into Fractal table.");
				}
				
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()){
					f.id = rs.getLong(1);
				} else {
					throw new SQLException("Could not get fractal ID.");
				}
				
			} catch (SQLException e){
				f = null;
			}
		}
		return f;
	}
	
	
	/**
	 * Matches by the content hash from getHash(), then reloads the full palette with loadPalette.
	 * The result's stops and base colour are therefore rebuilt from the rows, not taken from
	 * aPalette. A Palette row whose save failed before savePalette's final UPDATE never gets a
	 * hash, so it is not matched here.
	 */
	private Palette findPalette(Palette aPalette){
		if (aPalette == null){ return null; }
		Palette p = null;
		
		try {
			String idHash = aPalette.getHash();
			PreparedStatement pstmt = this.connection.prepareStatement(
					"SELECT\n" +
					"	pal.*\n" +
					"FROM Palette pal\n" +
					"WHERE\n" +
					"	pal.id_hash = ?\n" +
					"ORDER BY pal._id"
			);
			pstmt.setString(1, idHash);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()){
				// just take the first one we find
				p = this.loadPalette(rs.getLong("_id"));
			}
			pstmt.close();
		} catch (SQLException e){
			p = null;
		}
		return p;
	}
	
	
	/**
	 * Deduplicates by exact RGB only; the name, dt and app_guid of aColor play no part in the
	 * match.
	 */
	private Color2 findColor(Color2 aColor){
		if (aColor == null){ return null; }
		Color2 c = null;
		
		try {
			PreparedStatement pstmt = this.connection.prepareStatement(
					"SELECT\n" +
					"	col.*\n" +
					"FROM Color col\n" +
					"WHERE\n" +
					"	col.red = ?\n" +
					"	and col.green = ?\n" +
					"	and col.blue = ?\n" +
					"ORDER BY col._id"
			);
			pstmt.setInt(1, aColor.red.shortValue());
			pstmt.setInt(2, aColor.green.shortValue());
			pstmt.setInt(3, aColor.blue.shortValue());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()){
				// just take the first one we find
				c = new Color2();
				c.id = rs.getLong("_id");
				c.red = rs.getShort("red");
				c.green = rs.getShort("green");
				c.blue = rs.getShort("blue");
				c.name = rs.getString("name");
				c.dt = rs.getString("dt");
				c.appGuid = rs.getString("app_guid");
			}
			
			rs.close();
		} catch (SQLException e){
			c = null;
		}
		return c;
	}
	
	
	/**
	 * Deduplicates by RGB. A new row gets empty guid, name, dt and app_guid, and its key goes into
	 * aColor.id.
	 */
	private Color2 saveColor(Color2 aColor){
		if (aColor == null){ return null; }
		Color2 c = null;
		
		// does this color already exist in the database?
		c = findColor(aColor);
		
		if (c == null){
			// c is the caller's object, so the generated key lands in aColor.id.
			c = aColor;
			try {
				PreparedStatement pstmt = this.connection.prepareStatement(
					"INSERT INTO Color (guid, name, red, green, blue, dt, app_guid)\n" +
					"VALUES (?, ?, ?, ?, ?, ?, ?);",
					Statement.RETURN_GENERATED_KEYS);
					
				pstmt.setString(1, "");
				pstmt.setString(2, "");
				pstmt.setInt(3, c.red.shortValue());
				pstmt.setInt(4, c.green.shortValue());
				pstmt.setInt(5, c.blue.shortValue());
				pstmt.setString(6, "");
				pstmt.setString(7, "");
				
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not save Color.");
				}
				
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()){
					c.id = rs.getLong(1);
				} else {
					throw new SQLException("Could not get color ID.");
				}
			} catch (SQLException e){
				c = null;
			}
		}
		return c;
	}
	
	
	/**
	 * Writes one link between a palette and a colour and returns the new PaletteColor key, or null
	 * on failure. aIsZero is stored as 1 or 0, and loadPalette treats is_zero == 1 as the base
	 * colour.
	 */
	private Long insertPaletteColor(Long aPaletteId, Long aColorId, Double aColorIndex, boolean aIsZero){
		Long pc = null;
		try {
			PreparedStatement stmt = this.connection.prepareStatement(
					"INSERT INTO\n" +
					"PaletteColor (palette_id, color_id, color_index, is_zero)\n" +
					"VALUES (?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS
			);
			stmt.setLong(1, aPaletteId);
			stmt.setLong(2, aColorId);
			stmt.setDouble(3, aColorIndex);
			stmt.setInt(4, aIsZero ? 1 : 0);
			
			int affected = stmt.executeUpdate();
			if (affected == 0){
				throw new SQLException("Could not insert color into palette.");
			}
			
			ResultSet rs = stmt.getGeneratedKeys();
			if (rs.next()){
				pc = rs.getLong(1);
			} else {
				throw new SQLException("Could not get palette ID.");
			}
			
			stmt.close();
			
		} catch (SQLException e){
			pc = null;
		}
		
		return pc;
		
	}
	
	
	/**
	 * Steps run in this order: insert a Palette row with an empty name, store each stop's colour
	 * and link, store the base colour with is_zero set, write id_hash, then reload. Because
	 * id_hash is written last, findPalette matches only palettes whose colour rows were all
	 * stored. The steps are not wrapped in a transaction, so rows written before a failure remain.
	 */
	private Palette savePalette(Palette aPalette){
		if (aPalette == null){ return null; }
		
		Palette p = null;
		
		// does this palette already exist in the database?
		p = findPalette(aPalette);
		
		if (p == null){
			p = aPalette;
			
			try {
				// save the palette record
				PreparedStatement pstmt = this.connection.prepareStatement(
					"INSERT INTO Palette (name)\n" +
					"VALUES (?);",
					Statement.RETURN_GENERATED_KEYS);
					
				pstmt.setString(1, "");
				
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not insert into Palette table.");
				}
				
				Long paletteId = 0L;
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()){
					paletteId = rs.getLong(1);
				} else {
					throw new SQLException("Could not get palette ID.");
				}
				
				pstmt.close();
				
				// save the palette colors
				for (Map.Entry<Double, Color2> stop : aPalette.getStops().entrySet()){
					Double colorIdx = stop.getKey();
					Color2 color = stop.getValue();
					
					Color2 dbCol = this.saveColor(color);
					if (dbCol == null){
						throw new FractalException("Could not save color.");
					}
					
					Long pc = this.insertPaletteColor(paletteId, dbCol.id, colorIdx, false);
					if (pc == null){
						throw new FractalException("Could not save color.");
					}
				}
				
				// save the zero color
				Color2 dbCol = this.saveColor(aPalette.baseColor);
				if (dbCol == null){
					throw new FractalException("Could not save color.");
				}
				// The 0.0 index is only a placeholder; loadPalette picks this row out by is_zero,
				// not by its index.
				Long pc = this.insertPaletteColor(paletteId, dbCol.id, 0.0d, true);
				if (pc == null){
					throw new FractalException("Could not save color.");
				}
				
				// save the palette
				PreparedStatement stmt = this.connection.prepareStatement(
					"UPDATE Palette\n" +
					"SET id_hash = ?\n" +
					"WHERE _id = ?"
				);
				stmt.setString(1, aPalette.getHash());
				stmt.setLong(2, paletteId);
				
				affected = stmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not save Palette.");
				}
				
				stmt.close();
				
				// The reload is the return value, so the result carries the new key while
				// aPalette.id itself stays unset.
				p = this.loadPalette(paletteId);
				
			} catch (SQLException | FractalException e){
				p = null;
			}
		}
		return p;
	}
	
	
	/**
	 * Stops are added in whatever order the query returns them, since it has no ORDER BY. Returns
	 * null when no row matches or on SQL error.
	 */
	private Palette loadPalette(Long aId){
		
		Palette p = null;
		
		try {
			PreparedStatement pstmt = this.connection.prepareStatement("SELECT * FROM Palette WHERE _id = ?");
			pstmt.setLong(1, aId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()){
				
				p = new Palette();
				p.id = rs.getLong("_id");
				p.guid = rs.getString("guid");
				p.name = rs.getString("name");
				p.dt = rs.getString("dt");
				p.appGuid = rs.getString("app_guid");
				
				// colors
				PreparedStatement pstmt2 = this.connection.prepareStatement(
					"SELECT\n" +
					"	pc.*,\n" +
					"	col.red,\n" +
					"	col.green,\n" +
					"	col.blue\n" +
					"FROM PaletteColor pc\n" +
					"INNER JOIN Color col ON col._id = pc.color_id\n" +
					"WHERE\n" +
					"	pc.palette_id = ?"
				);
				pstmt2.setLong(1, p.id);
				ResultSet rs2 = pstmt2.executeQuery();
				Color2 c;
				// The join reads only RGB, so rebuilt colours have no id or name. The row marked
				// is_zero becomes baseColor, and every other row becomes a stop at its
				// color_index.
				while (rs2.next()){
					c = new Color2(
						rs2.getShort("red"),
						rs2.getShort("green"),
						rs2.getShort("blue")
					);
					
					Integer isZero = rs2.getInt("is_zero");
					if (isZero == 1){
						p.baseColor = c;
						p.hashCache = "";
					} else {
						p.addStop(rs2.getDouble("color_index"), c);
					}
					
				}
				pstmt2.close();
				
			}
			pstmt.close();
		} catch (SQLException e){
			p = null;
		}
		return p;
	}
	
	
	/**
	 * Fills the scalar columns, then loads the fractal and palette by their stored keys. Either
	 * can come back null if its row is missing, and the Coloring is still returned. Returns null
	 * when no Image row matches or on an SQL error.
	 */
	public final Coloring loadImage(Long aId){
		Coloring i = null;
		
		try {
			PreparedStatement pstmt = this.connection.prepareStatement("SELECT * FROM Image WHERE _id = ?");
			pstmt.setLong(1, aId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				
				i = new Coloring();
				i.id = rs.getLong("_id");
				i.guid = rs.getString("guid");
				i.name = rs.getString("name");
				i.paletteMethod = Coloring.PaletteMethod.fromId(rs.getInt("palette_method"));
				i.minMatrixValue = rs.getInt("palette_min_matrix_value");
				i.maxMatrixValue = rs.getInt("palette_max_matrix_value");
				i.dt = rs.getString("dt");
				i.appGuid = rs.getString("app_guid");
				
				i.fractal = this.loadFractal(rs.getLong("fractal_id"));
				i.palette = this.loadPalette(rs.getLong("palette_id"));
			}
			pstmt.close();
		} catch (SQLException e){
			i = null;
		}
		return i;
	}
	
	
	/**
	 * Always inserts a new Image row. The palette and fractal are deduplicated first, so several
	 * images can share one Fractal or Palette row, which is why the delete paths check for
	 * orphans. name comes from getName(), and dt is written empty.
	 * Returns the reloaded image, or null on any failure. If either part fails to save, no Image
	 * row is written, but a part that did save stays stored.
	 */
	public final Coloring saveImage(Coloring aImage, boolean aForceSave){
		if (aImage == null){ return null; }
		
		Coloring i = null;
		
		// Both parts are attempted even when the palette fails, so a fractal can be stored without
		// any Image row pointing at it.
		Palette palette = this.savePalette(aImage.palette);
		FractalParams fractal = this.saveFractal(aImage.fractal);
		
		try {
			// save the image
			if (palette != null && fractal != null){
				// save the image
				PreparedStatement pstmt = this.connection.prepareStatement(
					"INSERT INTO Image (name, fractal_id, palette_id, palette_method,\n" +
					"palette_min_matrix_value, palette_max_matrix_value, dt, guid)\n" +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
					Statement.RETURN_GENERATED_KEYS);	
				
				pstmt.setString(1, aImage.getName());
				pstmt.setLong(2, fractal.id);
				pstmt.setLong(3, palette.id);
				pstmt.setInt(4, aImage.paletteMethod.id);
				pstmt.setInt(5, aImage.minMatrixValue);
				pstmt.setInt(6, aImage.maxMatrixValue);
				pstmt.setString(7, "");
				// guid is taken from aImage as given; dt is written empty and app_guid is not
				// written.
				pstmt.setString(8, aImage.guid);
				
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not save preset.");
				}
				
				Long imageId = 0L;
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()){
					imageId = rs.getLong(1);
				} else {
					throw new SQLException("Could not get image ID.");
				}
				
				pstmt.close();
				
				// Reloading returns a fully populated Coloring with the new key, rather than the
				// caller's object.
				i = this.loadImage(imageId);
			}
		} catch (SQLException e){
			i = null;
		}
		
		return i;
	}
	
	
	
	
	/**
	 * Counts the Image rows that still reference the fractal and deletes the Fractal row only when
	 * the count is zero. Callers run this after the Image row has been changed or removed, so that
	 * image is not counted. Example: when two images share fractal 5, deleting one leaves a count
	 * of 1 and the row stays; deleting the second gives 0 and removes it. Throws if the DELETE
	 * affects no row or the count query returns nothing.
	 */
	private void deleteFractalIfOrphaned(Long aId) throws SQLException {
		PreparedStatement pstmt = this.connection.prepareStatement("SELECT count(*) cnt FROM Image WHERE fractal_id = ?");
		pstmt.setLong(1, aId);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()){
			int cnt = rs.getInt("cnt");
			pstmt.close();
			if (cnt == 0){
				// nothing else is using this fractal, delete it
				pstmt = this.connection.prepareStatement("DELETE FROM Fractal WHERE _id = ?");
				pstmt.setLong(1, aId);
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Error occurred while checking fractal for orphanity.");
				} else {
					pstmt.close();
				}
			}
		} else {
			throw new SQLException("Error occurred while checking fractal for orphanity.");
		}
	}
	
	
	/**
	 * Same rule as deleteFractalIfOrphaned, applied to Palette rows via Image.palette_id. A deleted
	 * palette's PaletteColor rows go with it.
	 */
	private void deletePaletteIfOrphaned(Long aId) throws SQLException {
		PreparedStatement pstmt2 = this.connection.prepareStatement("SELECT count(*) cnt FROM Image WHERE palette_id = ?");
		pstmt2.setLong(1, aId);
		ResultSet rs2 = pstmt2.executeQuery();
		if (rs2.next()){
			int cnt = rs2.getInt("cnt");
			pstmt2.close();
			if (cnt == 0){
				// nothing else is using this palette, delete it
				pstmt2 = this.connection.prepareStatement("DELETE FROM Palette WHERE _id = ?");
				pstmt2.setLong(1, aId);
				int affected2 = pstmt2.executeUpdate();
				if (affected2 == 0){
					throw new SQLException("Error occurred while checking palette for orphanity.");
				} else {
					pstmt2.close();
				}
				// Only the link rows are removed; Color rows stay, because other palettes may
				// share them through saveColor's RGB deduplication.
				pstmt2 = this.connection.prepareStatement("DELETE FROM PaletteColor WHERE palette_id = ?");
				pstmt2.setLong(1, aId);
				pstmt2.executeUpdate();
				pstmt2.close();
			}
		} else {
			throw new SQLException("Error occurred while checking palette for orphanity.");
		}
	}
	
	
	/**
	 * The old part keys are read before the UPDATE overwrites them. The new parts are then saved,
	 * and deduplication maps unchanged parts back to their existing rows. Only name, part keys,
	 * palette method and matrix bounds are rewritten; guid, dt and app_guid keep their stored
	 * values. Returns the reloaded image, or null if the image is missing or any step fails.
	 */
	public final Coloring updateImage(Coloring aImage){
		if (aImage == null){ return null; }
		
		Long oldFractalId;
		Long oldPaletteId;
		
		// get existing IDs
		try {
			PreparedStatement pstmt = this.connection.prepareStatement("SELECT fractal_id, palette_id FROM Image WHERE _id = ?");
			pstmt.setLong(1, aImage.id);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()){
				oldFractalId = rs.getLong("fractal_id");
				oldPaletteId = rs.getLong("palette_id");
				
				pstmt.close();
			} else {
				throw new SQLException("Could not get image ID.");
			}
		} catch (SQLException e){
			return null;
		}
		
		Coloring i = null;
		// save the new parts
		Palette palette = this.savePalette(aImage.palette);
		FractalParams fractal = this.saveFractal(aImage.fractal);
		
		try {
			// update the image
			if (palette != null && fractal != null){
				// update the image
				PreparedStatement pstmt = this.connection.prepareStatement(
					"UPDATE Image\n" +
					"SET\n" +
					"	name = ?,\n" +
					"	fractal_id = ?,\n" +
					"	palette_id = ?,\n" +
					"	palette_method = ?,\n" +
					"	palette_min_matrix_value = ?,\n" +
					"	palette_max_matrix_value = ?\n" +
					"WHERE\n" +
					"	_id = ?"
				);
				pstmt.setString(1, aImage.getName());
				pstmt.setLong(2, fractal.id);
				pstmt.setLong(3, palette.id);
				pstmt.setInt(4, aImage.paletteMethod.id);
				pstmt.setInt(5, aImage.minMatrixValue);
				pstmt.setInt(6, aImage.maxMatrixValue);
				pstmt.setLong(7, aImage.id);
				
				int affected = pstmt.executeUpdate();
				if (affected == 0){
					throw new SQLException("Could not update preset.");
				}
				
				pstmt.close();
				
				// delete the old parts if they were replaced and no longer being used
				try {
					// An old part still referenced by this image has a count of at least one, so
					// the orphan check keeps it.
					if (fractal.id != oldFractalId){
						this.deleteFractalIfOrphaned(oldFractalId);
					}
					if (palette.id != oldPaletteId){
						this.deletePaletteIfOrphaned(oldPaletteId);
					}
				} catch (SQLException e){
					// The Image row has already been updated when a cleanup error produces this
					// null.
					return null;
				}
				
				// reload the image
				i = this.loadImage(aImage.id);
			}
		} catch (SQLException e){
			e.printStackTrace();
			return null;
		}
		
		return i;
	}

	
	
	/**
	 * Reads the part keys, deletes the Image row, then removes the fractal and palette if no other
	 * image uses them. Returns false if the image is missing, the delete fails or cleanup fails.
	 * In the last case the Image row is already gone.
	 */
	public final boolean deleteImage(Coloring aImage){
		if (aImage == null){ return false; }
		
		// get existing IDs
		Long oldFractalId;
		Long oldPaletteId;
		try {
			PreparedStatement pstmt = this.connection.prepareStatement("SELECT fractal_id, palette_id FROM Image WHERE _id = ?");
			pstmt.setLong(1, aImage.id);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()){
				oldFractalId = rs.getLong("fractal_id");
				oldPaletteId = rs.getLong("palette_id");
				
				pstmt.close();
			} else {
				throw new SQLException("Could not get image ID.");
			}
		} catch (SQLException e){
			return false;
		}
		
		
		try {
			// delete the image
			PreparedStatement pstmt = this.connection.prepareStatement("DELETE FROM Image WHERE _id = ?");
			pstmt.setLong(1, aImage.id);
			int affected = pstmt.executeUpdate();
			if (affected == 0){
				throw new SQLException("Could not delete preset.");
			}
			pstmt.close();
			
			// delete the old parts if no longer being used
			try {
				// The fractal is checked first; if that check throws, the palette check is skipped
				// and its row stays even when orphaned.
				this.deleteFractalIfOrphaned(oldFractalId);
				this.deletePaletteIfOrphaned(oldPaletteId);
			} catch (SQLException e){
				return false;
			}
			return true;
			
		} catch (SQLException e){
			e.printStackTrace();
			return false;
		}
		
	}
	
}

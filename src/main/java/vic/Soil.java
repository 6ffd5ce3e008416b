/*
 * Holds one grid cell's soil parameters for a fixed number of layers, and reads and writes them as
 * tab-separated rows. A cell comes from twelve per-layer arrays plus scalars, either passed in
 * directly or parsed from row tokens. Both constructors end in verifyValues, so a built instance
 * has passed its length and range checks. readFromFile parses one cell per non-comment line, and
 * writeSoilFile writes a header from getFileHeader and then one row per cell in the same column
 * order. clone and cloneList make copies whose arrays are separate from the source.
 */
package vic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

public class Soil {
	
	public static final String ERR_NOT_ENOUGH_PARAMETERS ="Argument does not have enough values";
	/**
	 * Both placeholders are formatted with %f, so the layer count is cast to double before
	 * formatting and prints as, for example, 3.000000.
	 */
	public static final String ERR_ARRAY = "The %s array does not have size %f";
	private static final String ERR_VALID_RANGE = "The %s value (%f) is not within the valid range (%f, %f)";
	private static final String ERR_NEGATIVE = "The %s value is negative (%f)";
	/**
	 * Every per-layer array below must have exactly this length; verifyValues enforces it before
	 * it reads any element.
	 */
	public int layers;
	public double lat;
	public double lon;
	public double infilt;
	public double ds;
	public double dsmax;
	public double ws;
	public double c;
	/**
	 * Per-layer arrays are indexed from 0 for the top layer, matching the column suffixes
	 * 1..layers in getFileHeader.
	 */
	public double[] expt;
	public double[] ksat;
	public double[] phi_s;
	public double[] init_moist;
	public double elev;
	public double[] depth;
	public double avg_T;
	public double dp;
	public double[] bubble;
	public double[] quartz;
	public double[] bulk_density;
	public double[] soil_density;
	public int off_gmt;
	public double[] wrc_fract;
	public double[] wpwp_fract;
	public double rough;
	public double snow_rough;
	public double annual_prec;
	public double[] resid_moist;
	public boolean fs_active;
	
	/**
	 * Stores the caller's arrays by reference without copying, so later changes to those arrays
	 * show up in this instance. A null array fails with NullPointerException when verifyValues
	 * reads its length.
	 */
	public Soil(int layers, double lat, double lon, double infilt, double ds, double dsmax, double ws, double c, double[] expt, double[] ksat, double[] phi_s, double[] init_moist,
			double elev, double[] depth, double avg_T, double dp, double[] bubble, double[] quartz, double[] bulk_density, double[] soil_density, int off_gmt, double[] wrc_fract, double[] wpwp_fract, 
			double rough, double snow_rough, double annual_prec, double[] resid_moist, boolean fs_active) {
		this.layers = layers;
		this.lat = lat;
		this.lon = lon;
		this.infilt = infilt;
		this.ds = ds;
		this.dsmax = dsmax;
		this.ws = ws;
		this.c = c;		
		this.expt = expt;
		this.ksat = ksat;
		this.phi_s = phi_s;
		this.init_moist = init_moist;
		this.elev = elev;
		this.depth = depth;
		this.avg_T = avg_T;
		this.dp = dp;
		this.bubble = bubble;
		this.quartz = quartz;
		this.bulk_density = bulk_density;
		this.soil_density = soil_density;
		this.off_gmt = off_gmt;
		this.wrc_fract = wrc_fract;
		this.wpwp_fract = wpwp_fract;
		this.rough = rough;
		this.snow_rough = snow_rough;
		this.annual_prec = annual_prec;
		this.resid_moist = resid_moist;
		this.fs_active = fs_active;		
		verifyValues();
	}
	
	/**
	 * Parses tokens in the column order of getFileHeader. Each of the 12 arrays takes layers
	 * values, and 17 columns are single values, including the two skipped leading columns. With
	 * layers = 3 at least 12*3+17 = 53 tokens are needed; any extra tokens are ignored.
	 */
	public Soil(int layers, String[] parameters) { 
		this.layers = layers;
		int tokenCount = parameters.length;
		// Counts only what the parse needs, so the length check here rules out an
		// ArrayIndexOutOfBoundsException during parsing.
		int targetCount = 12*layers+17;
		if (tokenCount < targetCount) {
			throw new IllegalArgumentException(ERR_NOT_ENOUGH_PARAMETERS+" ("+tokenCount+"/"+targetCount);
		} else {
			this.expt = new double[layers];
			this.ksat = new double[layers];
			this.phi_s = new double[layers];
			this.init_moist = new double[layers];
			this.depth = new double[layers];
			this.bubble = new double[layers];
			this.quartz = new double[layers];
			this.bulk_density = new double[layers];
			this.soil_density = new double[layers];
			this.wrc_fract = new double[layers];
			this.wpwp_fract = new double[layers];
			this.resid_moist = new double[layers];
			// The first two columns (run_cell, gridcell) are skipped
			int index = 2;
			// Double.valueOf throws NumberFormatException on a non-numeric token; it also accepts
			// forms such as 1.0E-4 that Java writes when printing doubles.
			this.lat = Double.valueOf(parameters[index++]);
			this.lon = Double.valueOf(parameters[index++]);
			this.infilt = Double.valueOf(parameters[index++]);
			this.ds = Double.valueOf(parameters[index++]);
			this.dsmax = Double.valueOf(parameters[index++]);
			this.ws = Double.valueOf(parameters[index++]);
			this.c = Double.valueOf(parameters[index++]);		
			for (int l = 0; l < layers; l++) {
				this.expt[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.ksat[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.phi_s[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.init_moist[l] = Double.valueOf(parameters[index++]);
			}
			this.elev = Double.valueOf(parameters[index++]);
			for (int l = 0; l < layers; l++) {
				this.depth[l] = Double.valueOf(parameters[index++]);
			}
			this.avg_T = Double.valueOf(parameters[index++]);
			this.dp = Double.valueOf(parameters[index++]);
			for (int l = 0; l < layers; l++) {
				this.bubble[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.quartz[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.bulk_density[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.soil_density[l] = Double.valueOf(parameters[index++]);
			}
			// Parsed as an integer, so a token written with a decimal point, such as 5.0, throws
			// NumberFormatException.
			this.off_gmt = Integer.valueOf(parameters[index++]);
			for (int l = 0; l < layers; l++) {
				this.wrc_fract[l] = Double.valueOf(parameters[index++]);
			}
			for (int l = 0; l < layers; l++) {
				this.wpwp_fract[l] = Double.valueOf(parameters[index++]);
			}
			this.rough = Double.valueOf(parameters[index++]);
			this.snow_rough = Double.valueOf(parameters[index++]);
			this.annual_prec = Double.valueOf(parameters[index++]);
			for (int l = 0; l < layers; l++) {
				this.resid_moist[l] = Double.valueOf(parameters[index++]);
			}
			// The regex must match the whole token, ignoring case, so only 1 and true (in any
			// case) give true; 0, yes and every other value give false.
			this.fs_active = parameters[index++].matches("(?i)1|true");
			verifyValues();
		}
	}
	
	/**
	 * Emits the same column order as writeSoilFile, but without the run_cell and gridcell columns.
	 * A line made only from this row is therefore two columns short of what the parsing
	 * constructor skips, and its values would shift when read.
	 */
	public String toFileRow() {
		String row = lat+"\t"+lon+"\t";		
		row += infilt+"\t"+ds+"\t"+dsmax+"\t"+ws+"\t"+c;
		for (int l = 0; l < layers; l++) {
			row += "\t"+expt[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+ksat[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+phi_s[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+init_moist[l];
		}
		row += "\t"+elev;
		for (int l = 0; l < layers; l++) {
			row += "\t"+depth[l];
		}
		row += "\t"+avg_T+"\t"+dp;
		for (int l = 0; l < layers; l++) {
			row += "\t"+bubble[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+quartz[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+bulk_density[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+soil_density[l];
		}
		row += "\t"+off_gmt;
		for (int l = 0; l < layers; l++) {
			row += "\t"+wrc_fract[l];
		}
		for (int l = 0; l < layers; l++) {
			row += "\t"+wpwp_fract[l];
		}
		row += "\t"+rough+"\t"+snow_rough+"\t"+annual_prec;
		for (int l = 0; l < layers; l++) {
			row += "\t"+resid_moist[l];
		}
		row += "\t"+(fs_active ? "1" : "0");
		return row;
	}
	
	/**
	 * Checks all array lengths first, so the element loops further down cannot index out of
	 * bounds. The first violation throws IllegalArgumentException, with the field name and value
	 * in the message. elev and avg_T have no checks. Since NaN fails every comparison, a NaN value
	 * passes these range tests.
	 */
	public void verifyValues() {		
		if (expt.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "expt", (double) layers));
		} else if (ksat.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "Ksat", (double) layers));
		} else if (phi_s.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "phi_s", (double) layers));
		} else if (init_moist.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "init_moist", (double) layers));
		} else if (depth.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "depth", (double) layers));
		} else if (bubble.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "bubble", (double) layers));
		} else if (quartz.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "quartz", (double) layers));
		} else if (bulk_density.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "bulk_density", (double) layers));
		} else if (soil_density.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "soil_density", (double) layers));
		} else if (wrc_fract.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "Wrc_FRACT", (double) layers));
		} else if (wpwp_fract.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "Wpwp_FRACT", (double) layers));
		} else if (resid_moist.length != layers) {
			throw new IllegalArgumentException(String.format(ERR_ARRAY, "resid_moist", (double) layers));
		}
		// Longitude may run from -360 to 360, so both the -180..180 and the 0..360 conventions
		// pass.
		if (lat < -90 || lat > 90) {
			throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "lat", lat, -90d, 90d));
		} else if (lon < -360 || lon > 360) {
			throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "lon", lon, -360d, 360d));
		} 
		if (infilt < 0) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "infilt", infilt));
		} else if (ds < 0 || ds > 1) {
			throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "Ds", ds, 0d, 1d));
		} else if (dsmax < 0) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "Dsmax", dsmax));
		} else if (ws < 0 || ws > 1) {
			throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "Ws", ws, 0d, 1d));
		} else if (c < 0) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "c", c));
		}
		if (dp < 0 ) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "dp", dp));
		} else if (off_gmt < -12 || off_gmt > 12) {
			throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "off_gmt", (double) off_gmt, -12d, 12d));
		} else if (rough < 0) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "rough", rough));
		} else if (snow_rough < 0) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "snow_rough", snow_rough));
		} else if (annual_prec < 0 && annual_prec != -99) {
			throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "annual_prec", annual_prec));
		}
		//Arrays: expt, Ksat, phi_s, init_moist, depth, bubble, quartz, bulk_density, soil_density, Wrc_FRACT, Wpwp_FRACT, resid_moist
		for (int l = 0; l < layers; l++) {
			if (expt[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "expt", expt[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (ksat[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "Ksat", ksat[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			// As with annual_prec, an element equal to exactly -99 is the only negative value let
			// through.
			if (phi_s[l] <  0 && phi_s[l] != -99) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "phi_s", phi_s[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (init_moist[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "init_moist", init_moist[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (depth[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "depth", depth[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (bubble[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "bubble", bubble[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (quartz[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "quartz", quartz[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (bulk_density[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "bulk_density", bulk_density[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (soil_density[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "soil_density", soil_density[l]));
			}
		}
		for (int l = 0; l < layers; l++) {
			// Both fraction arrays must lie in the closed range 0 to 1, so the bounds themselves
			// are valid.
			if (wrc_fract[l] < 0 || wrc_fract[l] > 1) {
				throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "Wrc_FRACT", wrc_fract[l], 0d, 1d));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (wpwp_fract[l] < 0 || wpwp_fract[l] > 1) {
				throw new IllegalArgumentException(String.format(ERR_VALID_RANGE, "Wpwp_FRACT", wpwp_fract[l], 0d, 1d));
			}
		}
		for (int l = 0; l < layers; l++) {
			if (resid_moist[l] < 0) {
				throw new IllegalArgumentException(String.format(ERR_NEGATIVE, "resid_moist", resid_moist[l]));
			}
		}
	}
	
	/**
	 * Copies every array and rebuilds through the full constructor. The copy shares no arrays with
	 * this instance, and verifyValues runs again, so a clone throws if public fields were changed
	 * to invalid values.
	 */
	@Override
	public Soil clone() {
		return new Soil(layers, lat, lon, infilt, ds, dsmax, ws, c, expt.clone(), ksat.clone(), phi_s.clone(), init_moist.clone(), elev, 
				depth.clone(), avg_T, dp, bubble.clone(), quartz.clone(), bulk_density.clone(), soil_density.clone(), off_gmt, 
				wrc_fract.clone(), wpwp_fract.clone(), rough, snow_rough, annual_prec, resid_moist.clone(), fs_active);
	}
	
	/**
	 * Trims each line and skips lines starting with #, which includes the header that
	 * writeSoilFile writes. A blank line trims to an empty string, which splits into one token and
	 * throws the too-few-values error. Any bad line aborts the whole read with no partial list.
	 * try-with-resources closes the Scanner.
	 */
	public static ArrayList<Soil> readFromFile(String fileRoute, int layers) throws FileNotFoundException {
		try (Scanner scanner = new Scanner(new File(fileRoute))) {
			ArrayList<Soil> soils = new ArrayList<Soil>();
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (line.startsWith("#")) {
					continue;
				}
				// Every row is parsed with the caller's layer count, so the file must have been
				// written with that same number of layers.
				soils.add(new Soil(layers, line.split("\t")));
			}
			return soils;
		}
	}
	
	/**
	 * Opens the file with append set to false, replacing any existing content.
	 */
	public static void writeSoilFile(ArrayList<Soil> soils, String fileRoute) throws IOException {
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileRoute,false)))) {
			// The layer count comes from the first cell only. An empty list therefore throws
			// IndexOutOfBoundsException after the file has already been opened, and a cell with
			// fewer layers than the first throws ArrayIndexOutOfBoundsException.
			int layers = soils.get(0).layers;
			out.println(getFileHeader(layers));
			for (int s = 0; s < soils.size(); s++) {
				Soil soil = soils.get(s);
				// Writes run_cell as 1 and gridcell as the 1-based list position, so the third
				// cell gets gridcell 3. These are the two columns the parsing constructor skips,
				// so rows written here read back through readFromFile.
				String line = "1\t"+(s+1)+"\t"+soil.lat+"\t"+soil.lon+"\t"+soil.infilt+"\t"+soil.ds+"\t"+soil.dsmax+"\t"+soil.ws+"\t"+soil.c;
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.expt[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.ksat[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.phi_s[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.init_moist[l];
				}
				line += "\t"+soil.elev;
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.depth[l];
				}
				line += "\t"+soil.avg_T+"\t"+soil.dp;
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.bubble[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.quartz[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.bulk_density[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.soil_density[l];
				}
				line += "\t"+soil.off_gmt;
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.wrc_fract[l];
				}
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.wpwp_fract[l];
				}
				line += "\t"+soil.rough+"\t"+soil.snow_rough+"\t"+soil.annual_prec;
				for (int l = 0; l < layers; l++) {
					line += "\t"+soil.resid_moist[l];
				}
				line += "\t"+(soil.fs_active ? "1" : "0");
				out.println(line);
			}
		}
	}
	
	/**
	 * Starts with #, so readFromFile skips this line. Per-layer names are numbered from 1, so for
	 * two layers the expt columns are expt1 and expt2. The order here must stay in step with the
	 * parsing constructor, toFileRow and writeSoilFile.
	 */
	public static String getFileHeader(int layers) {
		String line = "#run_cell\tgridcell\tlat\tlon\tinfilt\tDs\tDsmax\tWs\tc";
		for (int l = 1; l <= layers; l++) {
			line += "\texpt"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tKsat"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tphi_s"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tinit_moist"+l;
		}
		line += "\telev";
		for (int l = 1; l <= layers; l++) {
			line += "\tdepth"+l;
		}
		line += "\tavg_T\tdp";
		for (int l = 1; l <= layers; l++) {
			line += "\tbubble"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tquartz"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tbulk_density"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tsoil_density"+l;
		}
		line += "\toff_gmt";
		for (int l = 1; l <= layers; l++) {
			line += "\tWrc_FRACT"+l;
		}
		for (int l = 1; l <= layers; l++) {
			line += "\tWpwp_FRACT"+l;
		}
		line += "\trough\tsnow_rough\tannual_prec";
		for (int l = 1; l <= layers; l++) {
			line+= "\tresid_moist"+l;
		}
		line += "\tfs_active";
		return line;
	}

	/**
	 * Keeps the list order, and each element is an independent copy made by clone, so changes to
	 * the returned cells or their arrays leave the input list untouched.
	 */
	public static ArrayList<Soil> cloneList(ArrayList<Soil> soils) {
		ArrayList<Soil> clone = new ArrayList<Soil>(soils.size());
		for (Soil soil : soils) {
			clone.add(soil.clone());
		}
		return clone;
	}
}

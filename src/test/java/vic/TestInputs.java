package vic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' inputs: two cells of two soil layers, with daily forcing from 1 January 2000.
 */
public class TestInputs {
	
	public static final LocalDateTime START = LocalDateTime.of(2000, 1, 1, 0, 0);
	public static final String VIC = new File("stubs/vicNl").getAbsolutePath();
	/**
	 * Cell 1 has two veg/band records with a node temperature, cell 2 one record without.
	 */
	public static final String STATE = "31 12 1999\n2 3\n1 1 1 0.1\n"
			+ "0 0 30.0 90.0 0.0 0.0 0.0 0 0.0 5.0 0.0 0.0 0.0 4.0\n"
			+ "1 0 35.0 95.0 0.0 0.0 0.0 0 0.0 5.0 0.0 0.0 0.0 4.0\n"
			+ "2 1 0 0.1\n0 0 20.0 80.0 0.0 0.0 0.0 0 0.0 5.0 0.0 0.0 0.0\n";
	
	public static Soil soil(double lon) {
		return new Soil(2, 45.25, lon, 0.2, 0.02, 12, 0.9, 2, two(10), two(500), two(-99), two(30), 120,
				new double[] {0.1, 0.5}, 7, 4, two(20), two(0.4), two(1500), two(2650), -5, two(0.3), two(0.15),
				0.001, 0.0005, 900, two(0.02), false);
	}
	
	public static ArrayList<Soil> soils() {
		return new ArrayList<Soil>(List.of(soil(-73.5), soil(-73.25)));
	}
	
	/**
	 * Six days for each cell, with more rain each day and a warmer second cell
	 */
	public static ArrayList<Forcing> forcings(double rain) {
		ArrayList<Forcing> forcings = new ArrayList<Forcing>();
		for (int c = 0; c < 2; c++) {
			ArrayList<Double> prec = new ArrayList<Double>(), tmax = new ArrayList<Double>();
			ArrayList<Double> tmin = new ArrayList<Double>(), wind = new ArrayList<Double>();
			for (int d = 0; d < 6; d++) {
				prec.add(rain*d);
				tmax.add(10.0 + 10*c + d);
				tmin.add(2.0);
				wind.add(3.0);
			}
			forcings.add(new Forcing(45.25, soils().get(c).lon, START, Duration.ofDays(1), prec, tmax, tmin, wind));
		}
		return forcings;
	}
	
	public static ArrayList<String> globalFileParams() {
		return new ArrayList<String>(List.of("SOIL\tParameters/soil.txt"));
	}
	
	public static String write(Path file, String text) throws IOException {
		return Files.writeString(file, text).toString();
	}
	
	/**
	 * A shell script standing in for VIC, run in the simulation folder: body, then the VIC stand-in
	 */
	public static String vic(Path file, String body) throws IOException {
		write(file, "#!/bin/sh\n" + body + "\nexec '" + VIC + "' \"$@\"\n");
		file.toFile().setExecutable(true);
		return file.toString();
	}
	
	private static double[] two(double value) {
		return new double[] {value, value};
	}
}

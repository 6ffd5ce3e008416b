/*
 * Holds one grid cell's coordinates, start date, step and four parallel value series, and moves
 * them between this object and text files. loadFromFiles builds one instance per file in a folder,
 * reading the coordinates from the file name and the start date and step from the first two data
 * rows. writeToFile writes a date window of the series to a file named prefix_north_east, which
 * puts the coordinates back at the "_"-separated positions that loadFromFiles reads.
 */
package vic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Scanner;

public class Forcing {
	
	/**
	 * The coordinates go into the written file name as plain double text, so loadFromFiles can
	 * read them back from that name.
	 */
	public double nCoord;
	public double eCoord;
	public LocalDateTime startDate;
	public Duration timeStep;
	/**
	 * The four series are indexed by step count from startDate; writeToFile reads the same index
	 * from each, so within the written range none may be shorter than timeSeries1.
	 */
	public ArrayList<Double> timeSeries1;
	public ArrayList<Double> timeSeries2;
	public ArrayList<Double> timeSeries3;
	public ArrayList<Double> timeSeries4;
	
	public Forcing(double nCoord, double eCoord, LocalDateTime startDate, Duration timeStep, 
			ArrayList<Double> timeSeries1, ArrayList<Double> timeSeries2,
			ArrayList<Double> timeSeries3, ArrayList<Double> timeSeries4) {
		this.nCoord = nCoord;
		this.eCoord = eCoord;
		this.startDate = startDate;
		this.timeStep = timeStep;
		this.timeSeries1 = timeSeries1;
		this.timeSeries2 = timeSeries2;
		this.timeSeries3 = timeSeries3;
		this.timeSeries4 = timeSeries4;
	}
	
	/**
	 * Each row is "year month day v1 v2 v3 v4", one row per step from start until end or the last
	 * stored value.
	 */
	public void writeToFile(String folder, String prefix, LocalDateTime start, LocalDateTime end) 
			throws IOException {
		String fileName = folder +"/"+ prefix  +"_" + nCoord + "_" + eCoord;
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)))) {
			Duration startGap = Duration.between(startDate, start);
			// Indices come from whole days: startDate 1 Jan and start 11 Jan with a one-day step
			// give initTS 10. A step shorter than one day has toDays() of 0, and this long
			// division then throws.
			int initTS = (int) (startGap.toDays() / timeStep.toDays());
			Duration endGap = Duration.between(startDate, end);
			// Clamping to the last index keeps an end past the stored data from reading beyond the
			// lists.
			int endTS = Math.min(this.timeSeries1.size() - 1, (int) (endGap.toDays() / timeStep.toDays()));
			LocalDateTime date = start;
			for (int t = initTS; t <= endTS; t++) {
				String line = date.getYear() + " " + date.getMonthValue() + " " + date.getDayOfMonth();
				line += " " + this.timeSeries1.get(t) + " " + this.timeSeries2.get(t);
				line += " " + this.timeSeries3.get(t) + " " + this.timeSeries4.get(t);
				out.println(line);
				date = date.plus(timeStep);
			}
		}
	}
	
	
	
	/**
	 * Each file name must split on "_" into at least three parts with numbers at positions 1 and
	 * 2, so "cell_45.5_-120.25" gives north 45.5 and east -120.25.
	 */
	public static ArrayList<Forcing> loadFromFiles(String folder) throws IOException {
		File[] files = new File(folder).listFiles();
		ArrayList<Forcing> forcings = new ArrayList<Forcing>();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		for (int f = 0; f < files.length; f++) {
			File file = files[f];
			String[] tokens = file.getName().trim().split("_");
			double nCoord = Double.valueOf(tokens[1]);
			double eCoord = Double.valueOf(tokens[2]);
			ArrayList<Double> timeSeries1 = new ArrayList<Double>();
			ArrayList<Double> timeSeries2 = new ArrayList<Double>();
			ArrayList<Double> timeSeries3 = new ArrayList<Double>();
			ArrayList<Double> timeSeries4 = new ArrayList<Double>();
			try (Scanner scanner = new Scanner(new FileInputStream(file))) {
			
				LocalDateTime startDate = null;
				Duration timeStep = null;
				while (scanner.hasNextLine()) {
					tokens = scanner.nextLine().split("\\s+");
				
					// Two row layouts are accepted: five tokens "yyyyMMdd v1 v2 v3 v4", or seven
					// tokens "year month day v1 v2 v3 v4". Rows of any other length are skipped.
					if (tokens.length == 5) {
						// Only the first two rows' dates are used: 20000101 then 20000102 give a
						// one-day step. Later dates are ignored, so rows are taken as evenly
						// spaced.
						if (startDate == null) {
							LocalDate date = LocalDate.parse(tokens[0], formatter);
							startDate = LocalDateTime.of(date, LocalTime.MIDNIGHT);
						} else if (timeStep == null) {
							LocalDate date = LocalDate.parse(tokens[0], formatter);
							LocalDateTime date2 = LocalDateTime.of(date, LocalTime.MIDNIGHT);
							timeStep = Duration.between(startDate, date2);
						}
					
						timeSeries1.add(Double.valueOf(tokens[1]));
						timeSeries2.add(Double.valueOf(tokens[2]));
						timeSeries3.add(Double.valueOf(tokens[3]));
						timeSeries4.add(Double.valueOf(tokens[4]));
					} else if (tokens.length == 7) {
						if (startDate == null) {
							startDate = LocalDateTime.of(Integer.valueOf(tokens[0]), Integer.valueOf(tokens[1]), 
									Integer.valueOf(tokens[2]), 0, 0);
						} else if (timeStep == null) {
							LocalDateTime date2 = LocalDateTime.of(Integer.valueOf(tokens[0]), Integer.valueOf(tokens[1]), 
									Integer.valueOf(tokens[2]), 0, 0);
							timeStep = Duration.between(startDate, date2);
						}
					
						timeSeries1.add(Double.valueOf(tokens[3]));
						timeSeries2.add(Double.valueOf(tokens[4]));
						timeSeries3.add(Double.valueOf(tokens[5]));
						timeSeries4.add(Double.valueOf(tokens[6]));
					}
				}
				
				// A file with fewer than two data rows yields a null timeStep, and a file with
				// none also yields a null startDate.
				forcings.add(new Forcing(nCoord, eCoord, startDate, timeStep, timeSeries1, timeSeries2, timeSeries3, timeSeries4));
			}
		}
		return forcings;
	}

}

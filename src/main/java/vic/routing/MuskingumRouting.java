/*
 * Turns VIC's per-cell runoff into streamflow at every element of a Muskingum network and keeps
 * each element's last inflow and outflow as carried state. The network, areas and direct fractions
 * come either from memory or from a tab-separated routing file; writeNetworkFile and
 * readNetworkFile share one column layout, with "-" standing for the outlet. performRouting first
 * reads the fluxes file of each cell element and converts it to m³/s. It then routes the elements
 * with each one after everything upstream of it, and upstream outflows become downstream inflow.
 * The same state map is read and updated on every call, so saveStateFile reports where the last
 * routing ended.
 */
package vic.routing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

import utilities.geom.Point2D;

import vic.routing.MuskingumNetwork.Element;

/**
 * Routes VIC's runoff through a Muskingum network. An element whose id is a VIC cell id
 * ("lat, lon") and that has an area (km²) takes that cell's runoff + baseflow as local inflow.
 */
public class MuskingumRouting {
	
	/**
	 * Column order of the routing file; readNetworkFile reads these positions by index and skips
	 * this line because it starts with "#".
	 */
	private static final String NETWORK_HEADER = "#id\tdownstream\tK\tX\tarea\tdirect_fraction\toutput";
	private static final String OUTLET = "-";
	
	private MuskingumNetwork network;
	private Hashtable<String, Double> areas;
	private Hashtable<String, Double> directFractions;
	private String vicOutputFolder;
	private double hours;
	private boolean subDailyTimeStep;
	
	/**
	 * Each element's previous inflow (x) and outflow (y)
	 */
	private Hashtable<String, Point2D> state = new Hashtable<String, Point2D>();
	
	/**
	 * Builds the network from a routing file. The outputs column is read but not kept.
	 */
	public MuskingumRouting(String routingFile, String initStateFile, String vicOutputFolder, double hours,
			boolean subDailyTimeStep) throws IOException {
		this(new MuskingumNetwork(), new Hashtable<String, Double>(), null, new Hashtable<String, Double>(),
				initStateFile, vicOutputFolder, hours, subDailyTimeStep);
		// This runs after this(...) has stored the empty containers in the fields, so filling them
		// here fills the fields.
		readNetworkFile(routingFile, network, areas, new ArrayList<String>(), directFractions);
	}
	
	public MuskingumRouting(MuskingumNetwork network, Hashtable<String, Double> areas, ArrayList<String> outputs,
			Hashtable<String, Double> directFractions, String initStateFile, String vicOutputFolder, double hours,
			boolean subDailyTimeStep) throws IOException {
		this.network = network;
		this.areas = areas;
		this.directFractions = directFractions;
		this.vicOutputFolder = vicOutputFolder;
		this.hours = hours;
		this.subDailyTimeStep = subDailyTimeStep;
		
		//Same layout as the routing state files of vic.routing.State; unlisted elements start from 0
		try (Scanner scanner = new Scanner(new FileInputStream(new File(initStateFile)))) {
			while (scanner.hasNextLine()) {
				String[] tokens = scanner.nextLine().trim().split("\t");
				// Each line is id, previous inflow and previous outflow, tab-separated, with no
				// header.
				state.put(tokens[0], new Point2D(Double.valueOf(tokens[1]), Double.valueOf(tokens[2])));
			}
		}
	}
	
	/**
	 * Each element's outflow (m³/s), one value per data line of the fluxes files.
	 */
	public Hashtable<String, ArrayList<Double>> performRouting() throws IOException {
		Hashtable<String, ArrayList<Double>> localRunoff = new Hashtable<String, ArrayList<Double>>();
		// The step count comes from the last cell file read, so all cell files are taken to have
		// the same number of data lines. With no cell elements it stays 0 and every outflow list
		// is empty.
		int steps = 0;
		for (String id: network.getElementIds()) {
			String file = fluxFile(vicOutputFolder, id, areas);
			if (file == null) continue;
			ArrayList<Double> runoff = readRunoff(file, areas.get(id));
			localRunoff.put(id, runoff);
			steps = runoff.size();
		}
		
		Hashtable<String, ArrayList<Double>> outflows = new Hashtable<String, ArrayList<Double>>();
		for (Element element: network.getUpstreamFirst()) {
			// Muskingum coefficients. Since c0 + c1 + c2 = (hours + k1x)/d = 1, routing keeps
			// volume. For example, K 24 h, X 0.25 and a 24 h step give kx 12, k1x 36, d 60, c0
			// 0.2, c1 0.6, c2 0.2.
			double kx = 2*element.k*element.x;
			double k1x = 2*element.k*(1 - element.x);
			double d = k1x + hours;
			double c0 = (hours - kx)/d;
			double c1 = (hours + kx)/d;
			double c2 = (k1x - hours)/d;
			Double fraction = directFractions.get(element.id);
			double direct = fraction == null ? 0 : fraction;
			ArrayList<Double> runoff = localRunoff.get(element.id);
			ArrayList<Element> upstream = network.getUpstream(element.id);
			Point2D previous = state.get(element.id);
			// An element without saved state starts from zero inflow and outflow. It is put in the
			// map so the updates below persist.
			if (previous == null) {
				previous = new Point2D(0, 0);
				state.put(element.id, previous);
			}
			
			ArrayList<Double> outflow = new ArrayList<Double>(steps);
			for (int t = 0; t < steps; t++) {
				double local = runoff == null ? 0 : runoff.get(t);
				// Only the non-direct share of local runoff is routed. Upstream outflows,
				// including their direct shares, join it in full.
				double inflow = (1 - direct)*local;
				for (Element up: upstream) inflow += outflows.get(up.id).get(t);
				// Worked example: local runoff 4, direct 0.25 and previous state (1, 2) give
				// inflow 3 and routed 0.2·3 + 0.6·1 + 0.2·2 = 1.6, so the outflow is 1.6 + 1 =
				// 2.6.
				double routed = c0*inflow + c1*previous.x + c2*previous.y;
				// The Point2D in the state map is changed in place, so the state after the last
				// step stays there for saveStateFile and any later call.
				previous.x = inflow;
				previous.y = routed;
				// The direct share is added only to the reported outflow and not to the stored y,
				// so it never feeds back into c2.
				outflow.add(routed + direct*local);
			}
			outflows.put(element.id, outflow);
		}
		return outflows;
	}
	
	/**
	 * The state after the last step, readable by vic.routing.State
	 */
	public void saveStateFile(String file) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		// Lines follow the order in which elements were added. An element that was never routed is
		// written as 0 and 0.
		for (String id: network.getElementIds()) {
			Point2D elem = state.containsKey(id) ? state.get(id) : new Point2D(0, 0);
			out.println(id + "\t" + elem.x + "\t" + elem.y);
		}
		out.close();
	}
	
	/**
	 * Parses the routing file into throwaway containers only to list the fluxes files that
	 * performRouting would open for it.
	 */
	public static ArrayList<String> getRequiredFluxFiles(String routingFile, String vicOutputFolder)
			throws IOException {
		MuskingumNetwork network = new MuskingumNetwork();
		Hashtable<String, Double> areas = new Hashtable<String, Double>();
		readNetworkFile(routingFile, network, areas, new ArrayList<String>(), new Hashtable<String, Double>());
		ArrayList<String> files = new ArrayList<String>();
		for (String id: network.getElementIds()) {
			String file = fluxFile(vicOutputFolder, id, areas);
			if (file != null) files.add(file);
		}
		return files;
	}
	
	public static void writeNetworkFile(MuskingumNetwork network, Hashtable<String, Double> areas,
			ArrayList<String> outputs, Hashtable<String, Double> directFractions, String file) throws IOException {
		// Overwrites the file. Missing areas and fractions are written as 0.0, which
		// readNetworkFile then treats as absent, so the round trip keeps the same maps.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
		out.println(NETWORK_HEADER);
		for (Element element: network.elements) {
			String downstream = element.downstreamId == null ? OUTLET : element.downstreamId;
			out.println(element.id + "\t" + downstream + "\t" + element.k + "\t" + element.x + "\t"
					+ areas.getOrDefault(element.id, 0.0) + "\t" + directFractions.getOrDefault(element.id, 0.0)
					+ "\t" + (outputs.contains(element.id) ? 1 : 0));
		}
		out.close();
	}
	
	/**
	 * Adds the file's elements to network, and their non-zero areas and direct fractions, and the
	 * output ids.
	 */
	private static void readNetworkFile(String file, MuskingumNetwork network, Hashtable<String, Double> areas,
			ArrayList<String> outputs, Hashtable<String, Double> directFractions) throws IOException {
		try (Scanner scanner = new Scanner(new FileInputStream(new File(file)))) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (line.startsWith("#")) continue;
				String[] tokens = line.split("\t");
				String id = tokens[0];
				network.addElement(id, tokens[1].equals(OUTLET) ? null : tokens[1], Double.valueOf(tokens[2]),
						Double.valueOf(tokens[3]));
				double area = Double.valueOf(tokens[4]);
				double fraction = Double.valueOf(tokens[5]);
				// A zero area is left out, which also makes fluxFile return null, so such an
				// element gets no local inflow.
				if (area != 0) areas.put(id, area);
				if (fraction != 0) directFractions.put(id, fraction);
				if (tokens[6].equals("1")) outputs.add(id);
			}
		}
	}
	
	/**
	 * The fluxes file of a cell element, named as Simulation.getEvaporation names it, or null for
	 * an element that is no cell.
	 */
	private static String fluxFile(String vicOutputFolder, String id, Hashtable<String, Double> areas) {
		// For example, "45.0, -73.5" becomes folder/fluxes_45.0_-73.5 because Double.valueOf then
		// string concatenation normalise the numbers. An id like "reach" splits into one token and
		// gets null.
		String[] tokens = id.split(", ");
		if (tokens.length < 2 || !areas.containsKey(id)) return null;
		return vicOutputFolder + "/fluxes_" + Double.valueOf(tokens[0]) + "_" + Double.valueOf(tokens[1]);
	}
	
	/**
	 * Runoff + baseflow of each step (mm over the area in km²), as m³/s
	 */
	private ArrayList<Double> readRunoff(String file, double area) throws IOException {
		int runoffCol = subDailyTimeStep ? 6 : 5;
		// Runoff in mm over an area in km² is area·1000 m³ per step, spread over the step's
		// seconds. For example, 86.4 km² at 24 h gives a factor of exactly 1.
		double factor = area*1000/(hours*3600);
		ArrayList<Double> runoff = new ArrayList<Double>();
		try (Scanner scanner = new Scanner(new FileInputStream(new File(file)))) {
			// Scanner.nextLine throws on an empty file, so a fluxes file needs at least its header
			// line.
			scanner.nextLine(); //Skip header
			while (scanner.hasNextLine()) {
				String[] tokens = scanner.nextLine().trim().split("\t");
				// The sub-daily layout has an extra hour column, which pushes runoff and baseflow
				// one column right. Lines too short to hold both are skipped.
				if (tokens.length < runoffCol + 2) continue;
				runoff.add((Double.valueOf(tokens[runoffCol]) + Double.valueOf(tokens[runoffCol + 1]))*factor);
			}
		}
		return runoff;
	}
}

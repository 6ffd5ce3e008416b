/*
 * Builds a ten-day VIC run on two cells that drain into one reach, runs it, then prints and saves
 * the results. Soil rows, forcing series and the initial VIC and routing states come from files
 * under example/. The Muskingum network, cell areas, direct fraction and output ids are built in
 * memory. Simulation takes all of them, writes the network into the parameters folder and then
 * runs the given executable. Afterwards the outlet streamflow and the basin evaporation and soil
 * moisture are read back, one value per day.
 */
import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;

import vic.Forcing;
import vic.Soil;
import vic.routing.MuskingumNetwork;
import vic.routing.Simulation;
import vic.routing.State;

/**
 * Runs VIC (here the stand-in stubs/vicNl) over ten days on two cells that drain into one reach,
 * and prints the outlet's streamflow and the basin's evaporation and soil moisture per day.
 * Run from the repository's root, after the library is built.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		ArrayList<Soil> soils = Soil.readFromFile("example/soil.txt", 3);
		ArrayList<Forcing> forcings = Forcing.loadFromFiles("example/Forcing");
		State initialState = new State("example/state.txt", "example/routing_state.txt");
		
		MuskingumNetwork network = new MuskingumNetwork();
		// The null downstream id makes "reach" the outlet that both cells drain into.
		network.addElement("reach", null, 24, 0.2);
		// Cell ids use the "lat, lon" form and have an area below, so routing takes local inflow
		// for them from the file fluxes_45.25_-73.5.
		network.addElement("45.25, -73.5", "reach", 12, 0.3);
		network.addElement("45.25, -73.25", "reach", 18, 0.25);
		Hashtable<String, Double> areas = new Hashtable<String, Double>();
		areas.put("45.25, -73.5", 420.0);
		areas.put("45.25, -73.25", 610.0);
		Hashtable<String, Double> directFractions = new Hashtable<String, Double>();
		// Only the first cell gets a direct fraction. 20% of its local runoff skips its own
		// Muskingum step and is added straight to its outflow; the other cell defaults to 0.
		directFractions.put("45.25, -73.5", 0.2);
		ArrayList<String> outputs = new ArrayList<String>();
		outputs.add("reach");
		ArrayList<String> globalFileParams = new ArrayList<String>();
		globalFileParams.add("SOIL\t\t\t\t\tParameters/soil.txt");
		
		String parameters = "target/example/Parameters";
		// The folder has to exist before routing.txt is written into it further down.
		new File(parameters).mkdirs();
		LocalDateTime start = LocalDateTime.of(2000, 6, 1, 0, 0);
		LocalDateTime end = LocalDateTime.of(2000, 6, 10, 0, 0);
		Simulation simulation = new Simulation("target/example/run", initialState, start, end, Duration.ofDays(1),
				parameters, soils, network, areas, outputs, directFractions, forcings, globalFileParams);
		simulation.writeNetworkToFile(parameters + "/routing.txt");
		simulation.run(new File("stubs/vicNl").getAbsolutePath());
		
		ArrayList<Double> streamflow = simulation.getStreamflow("reach");
		ArrayList<Double> evaporation = simulation.getEvaporation();
		ArrayList<Double> soilMoisture = simulation.getSoilMoisture();
		System.out.println("date\t\tstreamflow (m3/s)\tevaporation (mm)\tsoil moisture (mm)");
		// The loop runs over the length of the streamflow series, so the evaporation and
		// soil-moisture series need at least that many values.
		for (int t = 0; t < streamflow.size(); t++) {
			// Row t is labelled with the start date plus t days, which matches the one-day step
			// given to Simulation.
			System.out.printf("%s\t%.3f\t\t\t%.3f\t\t\t%.3f%n", start.plusDays(t).toLocalDate(), streamflow.get(t),
					evaporation.get(t), soilMoisture.get(t));
		}
		simulation.writeStreamflowToFile("target/example/streamflow.txt", DateTimeFormatter.ISO_LOCAL_DATE);
		System.out.println("Streamflow table: target/example/streamflow.txt");
	}
}

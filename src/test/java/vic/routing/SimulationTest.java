/*
 * Runs vic.routing.Simulation over three days on two cells draining into a reach, with an
 * executable script. The runs either hold the network in memory or get it only from
 * Parameters/routing.txt. The checks cover streamflow, the end state including routing, runs read
 * from a forcing folder, area-weighted evaporation and soil moisture, the streamflow and network
 * files, and waiting for or stopping the process at a timeout.
 */
package vic.routing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vic.Forcing;
import vic.TestInputs;

class SimulationTest {
	
	private static final String CELL1 = "45.25, -73.5", CELL2 = "45.25, -73.25";
	
	@TempDir
	Path dir;
	
	/**
	 * Two cells draining into a reach, with the network in memory or, when fromFile, only in
	 * Parameters/routing.txt
	 */
	private Simulation simulation(String name, boolean fromFile, ArrayList<Forcing> forcings) throws IOException {
		MuskingumNetwork network = new MuskingumNetwork();
		network.addElement("reach", null, 24, 0.1);
		network.addElement(CELL1, "reach", 12, 0.2);
		network.addElement(CELL2, "reach", 18, 0.3);
		Hashtable<String, Double> areas = new Hashtable<String, Double>();
		areas.put(CELL1, 100.0);
		areas.put(CELL2, 300.0);
		Hashtable<String, Double> directFractions = new Hashtable<String, Double>();
		directFractions.put(CELL1, 0.5);
		ArrayList<String> outputs = new ArrayList<String>(List.of("reach", CELL2));
		// Both this folder and "routing state" have spaces in their names, which the run and the
		// file handling must cope with.
		Path parameters = Files.createDirectories(dir.resolve(name + " parameters"));
		// The network file is written in every case. With fromFile set, the nulls passed below
		// leave this file as the only source of the network.
		MuskingumRouting.writeNetworkFile(network, areas, outputs, directFractions, parameters + "/routing.txt");
		
		// Only the reach has initial routing state; the cells start from zero.
		State initial = new State(TestInputs.write(dir.resolve("state"), TestInputs.STATE),
				TestInputs.write(dir.resolve("routing state"), "reach\t1.0\t1.0\n"));
		return new Simulation(dir.resolve(name).toString(), initial, TestInputs.START, TestInputs.START.plusDays(3),
				Duration.ofDays(1), parameters.toString(), TestInputs.soils(), fromFile ? null : network,
				fromFile ? null : areas, outputs, fromFile ? null : directFractions, forcings,
				TestInputs.globalFileParams());
	}
	
	private Simulation run(String name, boolean fromFile, double rain) throws IOException {
		Simulation simulation = simulation(name, fromFile, TestInputs.forcings(rain));
		simulation.run(TestInputs.VIC);
		return simulation;
	}
	
	@Test
	void routesFromTheNetworkFileOrFromMemory() throws IOException {
		Simulation fromFile = simulation("file", true, TestInputs.forcings(1));
		// Asking for streamflow before run fails with ERR_NO_SIMULATION as the message.
		Exception e = assertThrows(RuntimeException.class, () -> fromFile.getStreamflow("reach"));
		assertEquals(Simulation.ERR_NO_SIMULATION, e.getMessage());
		fromFile.run(TestInputs.VIC);
		Simulation inMemory = run("memory", false, 1);
		ArrayList<Double> streamflow = inMemory.getStreamflow("reach");
		assertEquals(4, streamflow.size());
		// The file-based and in-memory networks must give the same series.
		assertEquals(streamflow, fromFile.getStreamflow("reach"));
		// Twenty times the rain must give more flow on the fourth day.
		assertTrue(run("wet", false, 20).getStreamflow("reach").get(3) > streamflow.get(3));
		
		State end = fromFile.getEndState();
		assertEquals(TestInputs.START.plusDays(3), end.dateTime);
		assertNotEquals(30.0, end.cells.get(0).vegsSnowBands[0].moist[0]);
		assertEquals(List.of("reach", CELL1, CELL2), end.routingIds);
		// The reach has no direct fraction, so its last outflow equals the routed outflow stored
		// in its state, which comes first in network order.
		assertEquals(streamflow.get(3), end.routingState.get(0).y);
	}
	
	@Test
	void readsTheForcingFolder() throws IOException {
		Path forcing = Files.createDirectory(dir.resolve("forcing"));
		for (Forcing cell: TestInputs.forcings(20)) {
			String lines = "";
			for (int d = 0; d < 6; d++) {
				// Each line is a BASIC_ISO_DATE date such as 20000101 followed by the four series,
				// the compact layout Forcing reads.
				lines += cell.startDate.plusDays(d).format(DateTimeFormatter.BASIC_ISO_DATE) + " " + cell.timeSeries1.get(d)
						+ " " + cell.timeSeries2.get(d) + " " + cell.timeSeries3.get(d) + " " + cell.timeSeries4.get(d) + "\n";
			}
			TestInputs.write(forcing.resolve("cell_45.25_" + cell.eCoord), lines);
		}
		// No forcing list is given; the folder set next supplies the forcing before run.
		Simulation simulation = simulation("folder", false, null);
		simulation.setForcingFolder(forcing.toString());
		simulation.run(TestInputs.VIC);
		assertEquals(run("wet", false, 20).getStreamflow(CELL2), simulation.getStreamflow(CELL2));
	}
	
	@Test
	void averagesEvaporationAndSoilMoistureByArea() throws IOException {
		Simulation simulation = run("memory", false, 15);
		ArrayList<Double> evaporation = simulation.getEvaporation(), soilMoisture = simulation.getSoilMoisture();
		List<String> cell1 = Files.readAllLines(dir.resolve("memory/Output/fluxes_45.25_-73.5"));
		List<String> cell2 = Files.readAllLines(dir.resolve("memory/Output/fluxes_45.25_-73.25"));
		assertEquals(4, evaporation.size());
		for (int t = 0; t < 4; t++) {
			String[] c1 = cell1.get(t + 1).split("\t"), c2 = cell2.get(t + 1).split("\t");
			// Column 4 is evaporation, and columns 8 and 9 summed are soil moisture. The cells
			// differ, so the weighting really matters.
			double e1 = Double.valueOf(c1[4]), e2 = Double.valueOf(c2[4]);
			assertNotEquals(e1, e2);
			// Areas 100 and 300 weight the cells 1:3. For example, e1 1 and e2 3 give (1 + 9)/4 =
			// 2.5.
			assertEquals((e1 + 3*e2)/4, evaporation.get(t), 1e-9);
			double m1 = Double.valueOf(c1[8]) + Double.valueOf(c1[9]), m2 = Double.valueOf(c2[8]) + Double.valueOf(c2[9]);
			assertEquals((m1 + 3*m2)/4, soilMoisture.get(t), 1e-9);
		}
	}
	
	@Test
	void writesTheStreamflowTableAndTheNetwork() throws IOException {
		Simulation simulation = run("memory", false, 1);
		String table = dir.resolve("streamflow.txt").toString();
		simulation.writeStreamflowToFile(table, DateTimeFormatter.ISO_LOCAL_DATE);
		// The header lists the output ids in the order of outputs. The rows are dated 2 to 4
		// January and carry streamflow values 0 to 2.
		assertEquals(List.of("Date_time\treach\t" + CELL2,
				"2000-01-02\t" + simulation.getStreamflow("reach").get(0) + "\t" + simulation.getStreamflow(CELL2).get(0),
				"2000-01-03\t" + simulation.getStreamflow("reach").get(1) + "\t" + simulation.getStreamflow(CELL2).get(1),
				"2000-01-04\t" + simulation.getStreamflow("reach").get(2) + "\t" + simulation.getStreamflow(CELL2).get(2)),
				Files.readAllLines(Path.of(table)));
		
		String network = dir.resolve("network.txt").toString();
		simulation.writeNetworkToFile(network);
		List<String> lines = Files.readAllLines(Path.of(network));
		// The outlet is written as "-", missing areas and fractions as 0.0, and the output flag as
		// 1 for reach and the second cell.
		assertEquals(List.of("reach\t-\t24.0\t0.1\t0.0\t0.0\t1", CELL1 + "\treach\t12.0\t0.2\t100.0\t0.5\t0",
				CELL2 + "\treach\t18.0\t0.3\t300.0\t0.0\t1"), lines.subList(1, 4));
	}
	
	@Test
	void waitsForVicToEndDrainsWhatItPrintsAndStopsItAtTheTimeout() throws Exception {
		// More output than a pipe holds, and fluxes files past the expected size long before the end
		String vic = TestInputs.vic(dir.resolve("vic"), "yes | head -c 300000\n"
				+ "for f in Output/fluxes_45.25_-73.5 Output/fluxes_45.25_-73.25; do yes | head -c 1000 > $f; done\nsleep 2");
		Simulation simulation = simulation("slow", false, TestInputs.forcings(1));
		// A result equal to a normal run shows that the fluxes files were read only after the
		// final executable overwrote what the script wrote first.
		simulation.run(vic, 30000);
		assertEquals(run("memory", false, 1).getStreamflow("reach"), simulation.getStreamflow("reach"));
		
		String late = TestInputs.vic(dir.resolve("late vic"), "sleep 1\ntouch late");
		// A 200 ms timeout is below the script's one-second sleep, so run throws.
		assertThrows(RuntimeException.class, () -> simulation("late", false, TestInputs.forcings(1)).run(late, 200));
		// Waiting past the sleep would let a still-running script create "late". Its absence shows
		// the process was stopped.
		Thread.sleep(2000);
		assertFalse(Files.exists(dir.resolve("late/late")));
	}
}

/*
 * Checks MuskingumRouting against values worked out by hand for one cell draining into an outlet
 * reach. The network is built in memory, written to a routing file and read back, and given
 * sub-daily columns. The saved state is checked through vic.routing.State.
 */
package vic.routing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vic.TestInputs;

class MuskingumRoutingTest {
	
	private static final String CELL = "45.0, -73.5";
	
	@TempDir
	Path dir;
	
	private MuskingumNetwork network = new MuskingumNetwork();
	private Hashtable<String, Double> areas = new Hashtable<String, Double>();
	private Hashtable<String, Double> directFractions = new Hashtable<String, Double>();
	private ArrayList<String> outputs = new ArrayList<String>(List.of("reach"));
	
	/**
	 * A cell draining into a reach, added outlet first. With these K, X and areas, both elements'
	 * coefficients are the same for a 24 and a 12 hour step, and 1 mm is 1 m³/s.
	 */
	private String setUp(double hours) throws IOException {
		// The outlet is added before its upstream cell, so the results depend on getUpstreamFirst.
		// With X 0 and K half the step, the coefficients are 0.5, 0.5 and 0 for any step length.
		network.addElement("reach", null, hours/2, 0);
		network.addElement(CELL, "reach", hours, 0.25);
		// 3.6·hours km² makes readRunoff's factor 3.6·hours·1000/(hours·3600) = 1.
		areas.put(CELL, 3.6*hours);
		directFractions.put(CELL, 0.25);
		Files.createDirectory(dir.resolve("Output"));
		// Sub-daily files get an hour column, shifting runoff and baseflow to columns 6 and 7 as
		// readRunoff expects.
		String hour = hours < 24 ? "\t6" : "";
		// runoff + baseflow: 4, 8, 0
		TestInputs.write(dir.resolve("Output/fluxes_45.0_-73.5"), "year\tmonth\tday\n"
				+ "2000\t1\t1" + hour + "\t9\t9\t3\t1\t0\t50\n"
				+ "2000\t1\t1" + hour + "\t9\t9\t7.5\t0.5\t0\t50\n"
				+ "2000\t1\t2" + hour + "\t9\t9\t0\t0\t0\t50\n");
		// Only the cell starts from state (1, 2); the reach starts from zero.
		return TestInputs.write(dir.resolve("init"), CELL + "\t1\t2\n");
	}
	
	/**
	 * Worked out by hand: C0 0.2, C1 0.6, C2 0.2 for the cell; 0.5, 0.5 and 0 for the reach.
	 * Cell inflow 3, 6, 0 from 1, 2: routed 1.6, 3.32, 4.264, plus the direct 1, 2, 0.
	 * Reach inflow 2.6, 5.32, 4.264 from 0, 0: routed 1.3, 3.96, 4.792.
	 */
	private void assertRouted(Hashtable<String, ArrayList<Double>> outflows) {
		assertEquals(2, outflows.size());
		assertArrayEquals(new double[] {2.6, 5.32, 4.264}, unbox(outflows.get(CELL)), 1e-9);
		assertArrayEquals(new double[] {1.3, 3.96, 4.792}, unbox(outflows.get("reach")), 1e-9);
	}
	
	private static double[] unbox(ArrayList<Double> values) {
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	@Test
	void routesUpstreamFirstAndSavesTheState() throws IOException {
		String init = setUp(24);
		MuskingumRouting routing = new MuskingumRouting(network, areas, outputs, directFractions, init,
				dir + "/Output/", 24, false);
		assertRouted(routing.performRouting());
		
		String stateFile = dir.resolve("final").toString();
		routing.saveStateFile(stateFile);
		// The routing values come back in network order, reach then cell, as inflow then outflow.
		// The cell's last inflow is 0 because its last runoff is 0.
		State state = new State(TestInputs.write(dir.resolve("state"), "1 1 2000\n2 3\n"), stateFile);
		assertEquals(List.of("reach", CELL), state.routingIds);
		assertArrayEquals(new double[] {4.264, 4.792, 0, 4.264}, unbox(state.toArray()), 1e-9);
	}
	
	@Test
	void routesFromANetworkFile() throws IOException {
		String init = setUp(24);
		String file = dir.resolve("routing.txt").toString();
		MuskingumRouting.writeNetworkFile(network, areas, outputs, directFractions, file);
		// The folder argument ends in "/" and fluxFile adds another one, hence the double slash.
		assertEquals(List.of(dir + "/Output//fluxes_45.0_-73.5"),
				MuskingumRouting.getRequiredFluxFiles(file, dir + "/Output/"));
		// Rebuilding the network from the file must give the same outflows as the in-memory
		// network.
		assertRouted(new MuskingumRouting(file, init, dir + "/Output/", 24, false).performRouting());
	}
	
	@Test
	void readsTheSubDailyColumns() throws IOException {
		String init = setUp(12);
		// A 12 h step with sub-daily columns keeps every coefficient and the unit factor, so the
		// results match the daily case.
		assertRouted(new MuskingumRouting(network, areas, outputs, directFractions, init, dir + "/Output/", 12, true)
				.performRouting());
	}
}

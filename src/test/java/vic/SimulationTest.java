/*
 * Runs vic.Simulation through a script executable and checks the streamflow, the plot file and the
 * end state it reads back. One run gets observed flows and a wetter run gets none. Two more tests
 * wrap the executable in shell scripts: one checks that run waits for the process and drains its
 * output, the other that a timeout stops it.
 */
package vic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vic.state.State;

class SimulationTest {
	
	@TempDir
	Path dir;
	
	/**
	 * Each call writes the shared soil file into a common parameters folder and starts from the
	 * same state text, so runs differ only by name, rain and observations.
	 */
	private Simulation simulation(String name, double rain, ArrayList<Double> observedQ) throws IOException {
		Path parameters = Files.createDirectories(dir.resolve("parameters"));
		Soil.writeSoilFile(TestInputs.soils(), parameters.resolve("soil.txt").toString());
		State initial = new State(TestInputs.write(dir.resolve("state"), TestInputs.STATE), "");
		return new Simulation(dir.resolve(name).toString(), initial, TestInputs.START,
				TestInputs.START.plusDays(3), Duration.ofDays(1), parameters.toString(), TestInputs.forcings(rain),
				observedQ, TestInputs.globalFileParams());
	}
	
	private Simulation run(String name, double rain, ArrayList<Double> observedQ) throws IOException {
		Simulation simulation = simulation(name, rain, observedQ);
		simulation.run(TestInputs.VIC);
		return simulation;
	}
	
	@Test
	void runsVicAndReadsItsResults() throws IOException {
		// Four observed flows, one per day from START to START plus three days. The wet run gets
		// null instead.
		Simulation dry = run("dry", 1, new ArrayList<Double>(List.of(5.0, 6.0, 7.0, 8.0)));
		Simulation wet = run("wet", 20, null);
		ArrayList<Double> dryQ = dry.getStreamflow(), wetQ = wet.getStreamflow();
		assertEquals(4, dryQ.size());
		assertEquals(4, wetQ.size());
		assertTrue(wetQ.get(3) > dryQ.get(3));
		// The fourth plot line carries step 4 and the observed 8.0. Where no observation was
		// given, -9999 stands in its place.
		assertTrue(Files.readAllLines(dir.resolve("dry/plot_file.dat")).get(3).startsWith("4\t8.0\t"));
		assertTrue(Files.readAllLines(dir.resolve("wet/plot_file.dat")).get(3).startsWith("4\t-9999"));
		
		State end = wet.getEndState();
		assertEquals(TestInputs.START.plusDays(3), end.dateTime);
		assertEquals(State.EXTRA_Q_SIZE, end.extraQ.size());
		assertTrue(end.extraQ.get(40) > 0);
		assertNotEquals(30.0, end.cells.get(0).vegsSnowBands[0].moist[0]);
		// Different rain must end in different end states.
		assertNotEquals(end.toArray(), dry.getEndState().toArray());
	}
	
	@Test
	void waitsForVicToEndAndDrainsWhatItPrints() throws IOException {
		// More output than a pipe holds, and a first part of each result file before the rest
		String vic = TestInputs.vic(dir.resolve("vic"), "yes | head -c 300000\necho '1 9' > plot_file.dat\n"
				+ "echo 9 > state_rout_04012000\nsleep 1");
		Simulation simulation = simulation("slow", 1, null);
		// A 30 s timeout is far longer than the script's one-second sleep, so run has to return
		// normally after the process ends with all four values readable.
		simulation.run(vic, 30000);
		assertEquals(4, simulation.getStreamflow().size());
	}
	
	@Test
	void stopsVicAtTheTimeout() throws Exception {
		String vic = TestInputs.vic(dir.resolve("vic"), "sleep 1\ntouch late");
		Simulation simulation = simulation("late", 1, null);
		// A 200 ms timeout is shorter than the script's one-second sleep, so run throws.
		assertThrows(RuntimeException.class, () -> simulation.run(vic, 200));
		// Waiting past the sleep would let a still-running script create the file "late". Its
		// absence shows the process was stopped.
		Thread.sleep(2000);
		assertFalse(Files.exists(dir.resolve("late/late")));
	}
}

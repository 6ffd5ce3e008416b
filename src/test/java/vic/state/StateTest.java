/*
 * Exercises the VIC State read from a state file and a route file of one streamflow per line,
 * which fills extraQ with exactly EXTRA_Q_SIZE values. The tests check the parsed date, layers and
 * cells, the padding or cutting of streamflows, and a write and reread round trip. They also check
 * flattening to a value list and rebuilding from it with range checks, and that the variable lists
 * follow the same order as toArray.
 */
package vic.state;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vic.TestInputs;

class StateTest {
	
	@TempDir
	Path dir;
	
	private State read(int routeValues) throws IOException {
		// Route files begin with -1.0 and then count 1, 2, and so on, so the value at index i is
		// i, which makes cutting and padding easy to see; the leading -1.0 is read back as 0.0.
		String route = "-1.0\n";
		for (int i = 1; i < routeValues; i++) route += i + "\n";
		return new State(TestInputs.write(dir.resolve("state"), TestInputs.STATE), TestInputs.write(dir.resolve("route"), route));
	}
	
	@Test
	void readsTheStateAndFitsTheStreamflowsTo41() throws IOException {
		State state = read(45);
		assertEquals(TestInputs.START.minusDays(1), state.dateTime);
		assertEquals(2, state.nLayers);
		assertEquals(2, state.cells.size());
		assertEquals(2, state.cells.get(0).vegsSnowBands.length);
		assertEquals(95.0, state.cells.get(0).vegsSnowBands[1].moist[1]);
		assertNull(state.cells.get(1).vegsSnowBands[0].node_T);
		assertEquals(State.EXTRA_Q_SIZE, state.extraQ.size());
		assertEquals(0.0, state.extraQ.get(0));
		assertEquals(40.0, state.extraQ.get(40));
		// With 30 lines the values stop at 29 and the rest, up to EXTRA_Q_SIZE, are zero.
		state = read(30);
		assertEquals(State.EXTRA_Q_SIZE, state.extraQ.size());
		assertEquals(29.0, state.extraQ.get(29));
		assertEquals(0.0, state.extraQ.get(40));
	}
	
	@Test
	void writesAStateThatReadsBackTheSame() throws IOException {
		State state = read(State.EXTRA_Q_SIZE);
		String stateFile = dir.resolve("out").toString(), routeFile = dir.resolve("out route").toString();
		state.writeToFile(stateFile, routeFile);
		assertEquals(State.EXTRA_Q_SIZE, Files.readAllLines(Path.of(routeFile)).size());
		assertEquals(state.toArray(), new State(stateFile, routeFile).toArray());
	}
	
	@Test
	void flattensAndRebuilds() throws IOException {
		State state = read(State.EXTRA_Q_SIZE);
		ArrayList<Double> values = state.toArray();
		// The first cell gives 25 values and the second, whose node_T is null, gives only 12.
		assertEquals(25 + 12 + State.EXTRA_Q_SIZE, values.size());
		assertEquals(state.cells.get(1).vegsSnowBands[0].moist[0], values.get(26));
		State rebuilt = new State(values, TestInputs.START, state);
		assertEquals(values, rebuilt.toArray());
		assertEquals(TestInputs.START, rebuilt.dateTime);
		
		values.set(26, -5.0); // moist[1] of cell 2 is clamped to 0
		values.set(33, -5.0); // its surf_temp is not
		rebuilt = new State(values, TestInputs.START, state);
		assertEquals(0.0, rebuilt.cells.get(1).vegsSnowBands[0].moist[0]);
		assertEquals(-5.0, rebuilt.cells.get(1).vegsSnowBands[0].surf_temp);
		values.set(0, Double.NaN);
		Exception e = assertThrows(RuntimeException.class, () -> new State(values, TestInputs.START, state));
		assertEquals(State.ERR_INVALID_VALUE, e.getMessage());
	}
	
	@Test
	void variableListsFollowToArray() throws IOException {
		State state = read(State.EXTRA_Q_SIZE);
		int size = state.toArray().size();
		assertEquals(size, state.getVariables().size());
		assertEquals(size, state.getVariablesSO().size());
		assertEquals("Cell_1 - node_depth_1", state.getVariables().get(0).getName());
		assertEquals("Cell_1 (1/0) - moist[2]", state.getVariables().get(14).getName());
		assertEquals("Cell_2 (0/0) - surf_temp", state.getVariables().get(33).getName());
		assertEquals("Extra streamflow_41", state.getVariables().get(size - 1).getName());
		// Without extraQ the variable list drops just the streamflow entries.
		state.extraQ = null;
		assertEquals(size - State.EXTRA_Q_SIZE, state.getVariables().size());
	}
}

/*
 * Exercises the routing State, built from a state file and a tab-separated routing file whose rows
 * give an id and two numbers. Its values flatten through toArray, with the routing pairs after the
 * 37 cell values. The tests check that writing and rereading, rebuilding from that list, and
 * cloning all keep the same values, and that the variable names line up with them.
 */
package vic.routing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vic.TestInputs;

class StateTest {
	
	@TempDir
	Path dir;
	
	private State read() throws IOException {
		// The second id holds a comma and a space, and it still reads back as one id.
		return new State(TestInputs.write(dir.resolve("state"), TestInputs.STATE),
				TestInputs.write(dir.resolve("routing"), "reach\t1.5\t2.5\n45.25, -73.5\t0.5\t0.25\n"));
	}
	
	@Test
	void readsWritesRebuildsAndClones() throws IOException {
		State state = read();
		assertEquals(List.of("reach", "45.25, -73.5"), state.routingIds);
		ArrayList<Double> values = state.toArray();
		assertEquals(List.of(1.5, 2.5, 0.5, 0.25), values.subList(37, 41));
		
		String stateFile = dir.resolve("out").toString(), routingFile = dir.resolve("out routing").toString();
		state.writeToFiles(stateFile, routingFile);
		State read = new State(stateFile, routingFile);
		assertEquals(state.dateTime, read.dateTime);
		assertEquals(values, read.toArray());
		assertEquals(state.routingIds, read.routingIds);
		
		State rebuilt = new State(values, TestInputs.START, state);
		assertEquals(values, rebuilt.toArray());
		assertEquals(TestInputs.START, rebuilt.dateTime);
		State clone = state.clone();
		assertEquals(values, clone.toArray());
		// Changing the clone's routing point and one of its moisture values must leave the
		// original's values as they were.
		clone.routingState.get(0).x = 9;
		clone.cells.get(0).vegsSnowBands[0].moist[0] = 9;
		assertEquals(values, state.toArray());
		
		values.set(40, Double.NaN);
		Exception e = assertThrows(RuntimeException.class, () -> new State(values, TestInputs.START, state));
		assertEquals(State.ERR_INVALID_VALUE, e.getMessage());
	}
	
	@Test
	void variablesFollowToArray() throws IOException {
		State state = read();
		ArrayList<String> names = state.getVariableNames();
		assertEquals(41, names.size());
		assertEquals(41, state.getVariablesSO().size());
		assertEquals("Cell_2 - node_depth_1", names.get(25));
		assertEquals(List.of("in_t-1 reach", "out_t-1 reach", "in_t-1 45.25, -73.5", "out_t-1 45.25, -73.5"),
				names.subList(37, 41));
	}
}

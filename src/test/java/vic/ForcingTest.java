/*
 * Checks that Forcing.loadFromFiles reads a folder of per-cell files in two line layouts and takes
 * the coordinates from each file name. It also checks that writeToFile writes only the requested
 * date window and that the written file reads back.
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

class ForcingTest {
	
	@TempDir
	Path dir;
	
	@Test
	void loadsBothLineLayouts() throws IOException {
		TestInputs.write(dir.resolve("cell_45.25_-73.5"), "20000101 1.5 10 2 3\n20000102 2.5 11 3 4\n");
		// The middle line starts with a space and holds 9s. The assertions need its values left
		// out of the series and the time step to come out as two days.
		TestInputs.write(dir.resolve("cell_45.25_-73.25"), "2000 1 1 0.5 9 1 2\n 2000 1 2 9 9 9 9\n2000 1 3 0.7 8 0 1\n");
		ArrayList<Forcing> forcings = Forcing.loadFromFiles(dir.toString());
		// The order of loadFromFiles is not relied on: sorting by longitude puts -73.5 first.
		forcings.sort((a, b) -> Double.compare(a.eCoord, b.eCoord));
		Forcing daily = forcings.get(0), twoDays = forcings.get(1);
		assertEquals(45.25, daily.nCoord);
		assertEquals(-73.5, daily.eCoord);
		assertEquals(TestInputs.START, daily.startDate);
		assertEquals(Duration.ofDays(1), daily.timeStep);
		assertEquals(List.of(1.5, 2.5), daily.timeSeries1);
		assertEquals(List.of(3.0, 4.0), daily.timeSeries4);
		assertEquals(Duration.ofDays(2), twoDays.timeStep);
		assertEquals(List.of(0.5, 0.7), twoDays.timeSeries1);
		assertEquals(List.of(2.0, 1.0), twoDays.timeSeries4);
	}
	
	@Test
	void writesADateWindowOfOneCell() throws IOException {
		Forcing forcing = TestInputs.forcings(1.5).get(0);
		// Days 2 to 3 inclusive give two lines. For example, precipitation is 1.5·2 = 3.0 and
		// 1.5·3 = 4.5, and tmax is 10 + d.
		forcing.writeToFile(dir.toString(), "cell", TestInputs.START.plusDays(2), TestInputs.START.plusDays(3));
		assertEquals(List.of("2000 1 3 3.0 12.0 2.0 3.0", "2000 1 4 4.5 13.0 2.0 3.0"),
				Files.readAllLines(dir.resolve("cell_45.25_-73.5")));
		// The end date lies beyond the six days of data, so only days 4 and 5 are written (6.0 and
		// 7.5), and the file is overwritten.
		forcing.writeToFile(dir.toString(), "cell", TestInputs.START.plusDays(4), TestInputs.START.plusDays(30));
		Forcing read = Forcing.loadFromFiles(dir.toString()).get(0);
		assertEquals(TestInputs.START.plusDays(4), read.startDate);
		assertEquals(List.of(6.0, 7.5), read.timeSeries1);
	}
}

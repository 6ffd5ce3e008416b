/*
 * Checks that Soil rows read back as written and that readFromFile rejects a bad Ds value and
 * short rows. It also checks how row columns line up with the header, that cloneList shares no
 * arrays or fields, and which values verifyValues accepts.
 */
package vic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoilTest {
	
	@TempDir
	Path dir;
	
	@Test
	void readsRowsAndRejectsBadOnes() throws IOException {
		Soil soil = TestInputs.soil(-73.5);
		// The row begins with a space and two leading id columns, and the file is read with two
		// layers.
		String file = TestInputs.write(dir.resolve("soil.txt"), Soil.getFileHeader(2) + "\n 1\t1\t" + soil.toFileRow());
		ArrayList<Soil> soils = Soil.readFromFile(file, 2);
		assertEquals(1, soils.size());
		assertEquals(soil.toFileRow(), soils.get(0).toFileRow());
		
		// With Ds 2 the rewritten file is rejected, and the message starts with the value.
		soil.ds = 2;
		// The rewrite has no header line; the same path held in file is read again.
		TestInputs.write(dir.resolve("soil.txt"), "1\t1\t" + soil.toFileRow());
		Exception e = assertThrows(IllegalArgumentException.class, () -> Soil.readFromFile(file, 2));
		assertTrue(e.getMessage().startsWith("The Ds value (2"));
		// Only lat and lon after the ids is too short a row.
		TestInputs.write(dir.resolve("soil.txt"), "1\t1\t45.0\t-73.5");
		e = assertThrows(IllegalArgumentException.class, () -> Soil.readFromFile(file, 2));
		assertTrue(e.getMessage().startsWith(Soil.ERR_NOT_ENOUGH_PARAMETERS));
	}
	
	@Test
	void writtenSoilsReadBackTheSame() throws IOException {
		ArrayList<Soil> soils = TestInputs.soils();
		soils.get(0).fs_active = true;
		String file = dir.resolve("soil.txt").toString();
		Soil.writeSoilFile(soils, file);
		ArrayList<Soil> read = Soil.readFromFile(file, 2);
		assertEquals(2, read.size());
		for (int s = 0; s < 2; s++) assertEquals(soils.get(s).toFileRow(), read.get(s).toFileRow());
		assertTrue(read.get(0).fs_active);
		assertFalse(read.get(1).fs_active);
	}
	
	@Test
	void fileRowHasTheHeadersColumnsButTheIds() {
		Soil soil = TestInputs.soil(-73.5);
		soil.fs_active = true;
		List<String> header = Arrays.asList(Soil.getFileHeader(2).split("\t"));
		String[] row = soil.toFileRow().split("\t");
		// A row lacks the two leading id columns of the header, so header index minus 2 gives a
		// name's row position.
		assertEquals(header.size() - 2, row.length);
		assertEquals("45.25", row[header.indexOf("lat") - 2]);
		assertEquals("0.5", row[header.indexOf("depth2") - 2]);
		assertEquals("-5", row[header.indexOf("off_gmt") - 2]);
		// fs_active is the last column and is written as 1 when true.
		assertEquals("1", row[row.length - 1]);
	}
	
	@Test
	void cloneListSharesNothing() {
		ArrayList<Soil> soils = TestInputs.soils();
		ArrayList<Soil> clones = Soil.cloneList(soils);
		assertEquals(soils.get(1).toFileRow(), clones.get(1).toFileRow());
		// Changing an array element and a field of the clones leaves the originals as they were,
		// so arrays are copied too.
		clones.get(0).depth[1] = 2;
		clones.get(1).lat = 10;
		assertEquals(0.5, soils.get(0).depth[1]);
		assertEquals(45.25, soils.get(1).lat);
	}
	
	@Test
	void verifyValuesKeepsTheRules() {
		// Longitude 300 passes verifyValues.
		Soil soil = TestInputs.soil(300);
		soil.annual_prec = -99;
		soil.phi_s[1] = -99;
		// -99 passes for annual_prec and a phi_s entry, while -98 for the same entry fails.
		soil.verifyValues();
		soil.phi_s[1] = -98;
		assertThrows(IllegalArgumentException.class, soil::verifyValues);
		soil.phi_s[1] = 0.4;
		// A wpwp_fract entry above 1 fails.
		soil.wpwp_fract[0] = 1.5;
		assertThrows(IllegalArgumentException.class, soil::verifyValues);
		// A one-entry array on a two-layer soil fails. The message is ERR_ARRAY filled with the
		// name and the layer count as 2.0.
		soil.wrc_fract = new double[] {0.3};
		Exception e = assertThrows(IllegalArgumentException.class, soil::verifyValues);
		assertEquals(String.format(Soil.ERR_ARRAY, "Wrc_FRACT", 2.0), e.getMessage());
	}
}

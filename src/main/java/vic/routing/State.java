/*
 * Holds the model state for one date: the soil state of each cell over nLayers layers, and one
 * inflow/outflow pair per routing element. It is built either by parsing a VIC state file plus a
 * tab-separated routing file, or from a flat value list laid out like toArray, with another State
 * giving the shape. toArray and the list constructor use the same order, cells first and then
 * routing pairs, and clone relies on this. getVariables lists names and bounds in that same order.
 */
package vic.routing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Scanner;

import maestro_mo.ContVar;

import utilities.geom.Point2D;

import vic.state.CellState;

public class State {
	
	public static final String ERR_INVALID_VALUE = "Cannot create state: at least one value is NaN";
	public static final String ERR_IDS_SIZE = "Invalid size for the routing element id array";
	public static final double MAX_STREAMFLOW = 10000;
	
	public LocalDateTime dateTime;
	public int nLayers, nNodes;
	public ArrayList<CellState> cells;
	public ArrayList<Point2D> routingState;
	public ArrayList<String> routingIds;
	
	/**
	 * Expects the state file to start with "day month year", followed by a line whose first token
	 * is the layer count; every remaining line is consumed by CellState. Each routing line holds
	 * the id, inflow and outflow, separated by tabs.
	 */
	public State(String stateFile, String routingStateFile) throws IOException {
		try (Scanner scanner = new Scanner(new FileInputStream(new File(stateFile)))) {

			//Read date time
			String[] tokens = scanner.nextLine().split("\\s+");
			int year = Integer.valueOf(tokens[2]);
			int month = Integer.valueOf(tokens[1]);
			int day = Integer.valueOf(tokens[0]);
			this.dateTime = LocalDateTime.of(year, month, day, 0, 0, 0, 0);
			tokens = scanner.nextLine().split("\\s+");
			nLayers = Integer.valueOf(tokens[0]);
			nNodes = 1; //Hardcoded
		
			//Read state
			cells = new ArrayList<CellState>();
			while (scanner.hasNextLine()) {
				CellState cell = new CellState(scanner, nLayers, nNodes);
				cells.add(cell);
			}
		}
		
		//Read routing state file
		this.routingState = new ArrayList<Point2D>();
		this.routingIds = new ArrayList<String>();
		try (Scanner scanner = new Scanner(new FileInputStream(new File(routingStateFile)))) {
			while (scanner.hasNextLine()) {
				String[] tokens = scanner.nextLine().trim().split("\t");
				routingIds.add(tokens[0]);
				routingState.add(new Point2D(Double.valueOf(tokens[1]), Double.valueOf(tokens[2])));
			}
		}
	}
	
	/**
	 * Rejects any NaN up front. Each cell takes getVariableCount values from the running index,
	 * and what is left is read two at a time as routing pairs, so an odd remainder makes
	 * values.get(v+1) throw.
	 */
	public State(ArrayList<Double> values, LocalDateTime dateTime, State model) {
		for (Double value: values) if (Double.isNaN(value)) throw new RuntimeException(ERR_INVALID_VALUE);
		
		this.dateTime = dateTime;
		this.nLayers = model.nLayers;
		this.nNodes = model.nNodes;
		int valuesIndex = 0;
		this.cells = new ArrayList<CellState>();
		for (CellState modelCell: model.cells) {
			CellState cell = new CellState(nLayers, nNodes, values, valuesIndex, modelCell);
			cells.add(cell);
			valuesIndex += cell.getVariableCount(nLayers, nNodes);
		}
		
		//Vars for routing system (inflow and outflow for each element)
		this.routingState = new ArrayList<Point2D>();
		this.routingIds = model.routingIds; //Not a precise, deep copy, but should be OK
		for (int v = valuesIndex; v < values.size(); v += 2) {
			routingState.add(new Point2D(values.get(v), values.get(v+1)));
		}
	}
	
	/**
	 * Writes the state to a human-readable state file that is readable by VIC
	 * (Not one used for restarting a simulation)
	 */
	public void writeToFiles(String stateFile, String routeFile) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(stateFile)));
		out.println (dateTime.getDayOfMonth() + " " + dateTime.getMonthValue() + " " + dateTime.getYear());
		out.println(nLayers + " " + 3);
		for (CellState cell: cells) cell.writeToFile(out, nLayers, nNodes);
		out.close();
		
		// The routing file is skipped when no route file name is given or there are no ids.
		if (routeFile.equals("") || routingIds == null) return;
		out = new PrintWriter(new BufferedWriter(new FileWriter(routeFile)));
		for (int e = 0; e < routingIds.size(); e++) {
			Point2D elem = routingState.get(e);
			// x is the inflow and y the outflow, the order the reading constructor expects.
			out.println(routingIds.get(e) + "\t" + elem.x + "\t" + elem.y);
		}
		out.close();
	}
	
	/**
	 * Lists the cells first, then x and y of each routing element; the list constructor reads this
	 * order back.
	 */
	public ArrayList<Double> toArray() {
		ArrayList<Double> array = new ArrayList<Double>();
		for (CellState cell: cells) cell.toArray(array, nLayers, nNodes);
		for (Point2D elem: this.routingState) {
			array.add(elem.x);
			array.add(elem.y);
		}
		return array;
	}
	
	public ArrayList<ContVar> getVariables() {
		ArrayList<ContVar> vars = new ArrayList<ContVar>();
		for (CellState cell: cells) cell.addVariables(vars, nLayers, nNodes);
		for (int e = 0; e < routingState.size(); e++) {
			// The routing bounds are 0 to MAX_STREAMFLOW for both the previous inflow and the
			// previous outflow.
			vars.add(new ContVar("in_t-1 " + routingIds.get(e), 0, MAX_STREAMFLOW));
			vars.add(new ContVar("out_t-1 " + routingIds.get(e), 0, MAX_STREAMFLOW));
		}
		return vars;
	}
	
	public ArrayList<String> getVariableNames() {
		ArrayList<ContVar> vars = getVariables();
		ArrayList<String> varNames = new ArrayList<String>(vars.size());
		for (ContVar var: vars) varNames.add(var.getName());
		return varNames;
	}
	
	/**
	 * Same names and bounds as getVariables, but built with maestro.ContVar.
	 */
	public ArrayList<maestro.ContVar> getVariablesSO() {
		ArrayList<maestro.ContVar> vars = new ArrayList<maestro.ContVar>();
		for (CellState cell: cells) cell.addVariablesSO(vars, nLayers, nNodes);
		for (int e = 0; e < routingState.size(); e++) {
			vars.add(new maestro.ContVar("in_t-1 " + routingIds.get(e), 0, MAX_STREAMFLOW));
			vars.add(new maestro.ContVar("out_t-1 " + routingIds.get(e), 0, MAX_STREAMFLOW));
		}
		return vars;
	}
	
	@Override
	public State clone() {
		// Round-trips through toArray, so the copy gets new cell and routing lists but shares
		// routingIds and dateTime.
		return new State(this.toArray(), this.dateTime, this);
	}
}

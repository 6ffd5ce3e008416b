/*
 * Holds one cell's state: a header line with cell number, vegetation and band counts and node
 * depths, then one VegBandState per entry. It is built either by parsing lines from a Scanner or
 * by reading a flat list of doubles, using an existing CellState as a template for identifiers and
 * entries. toArray, the list constructor, getVariableCount and addVariables all walk node depths
 * first and then the entries in array order. That shared order keeps each position in the flat
 * list matched to its variable description.
 */
package vic.state;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import maestro_mo.ContVar;

public class CellState
{
	public int cellNum;
	public int nVeg;
	public int nBands;
	public double[] node_depth;
	public VegBandState[] vegsSnowBands; //total size is nVeg + nBands
	
	public CellState(Scanner fromFile, int nLayers, int nNodes)
	{
		// Splits on single spaces, so two spaces in a row yield an empty token, and
		// Integer.valueOf or Double.valueOf then throws.
		String[] parts = fromFile.nextLine().split(" ");
		cellNum = Integer.valueOf(parts[0]);
		nVeg = Integer.valueOf(parts[1]);
		nBands = Integer.valueOf(parts[2]);
		
		// Every token after the first three is a depth, so the array length follows the file
		// rather than nNodes; e.g. "5 2 1 0.1 0.3" gives 2 depths.
		int nDepths = parts.length - 3;
		node_depth = new double[nDepths];
		for(int i=0; i<nDepths; i++)
		{
			node_depth[i] = Double.valueOf(parts[i + 3]);
		}
		
		// Each of the nVeg + nBands entries is read from its own following line.
		int nVegs = nVeg + nBands;
		vegsSnowBands = new VegBandState[nVegs];
		for(int i=0; i<nVegs; i++)
		{
			vegsSnowBands[i] = new VegBandState(fromFile, nLayers, nNodes);
		}
	}
	
	/**
	 * start is the index of this cell's first value in from, which must follow the toArray layout;
	 * being a copy, advancing it here does not move the caller's index.
	 */
	public CellState(int nLayers, int nNodes, ArrayList<Double> from, int start, CellState initial)
	{
		cellNum = initial.cellNum;
		nVeg = initial.nVeg;
		nBands = initial.nBands;
		
		node_depth = new double[nNodes];
		for(int i=0; i<nNodes; i++)
		{
			// Negative depths are clamped to zero.
			node_depth[i] = Math.max(from.get(start++), 0.0);
		}
		
		int nVegBands = initial.vegsSnowBands.length;
		vegsSnowBands = new VegBandState[nVegBands];
		for(int i=0; i<nVegBands; i++)
		{
			VegBandState vegInitial = initial.vegsSnowBands[i];
			vegsSnowBands[i] = new VegBandState(nLayers, nNodes, from, start, vegInitial);
			// Advances past the values the entry just consumed; the count depends on whether that
			// entry has node temperatures.
			start += vegsSnowBands[i].getVariableCount(nLayers, nNodes);
		}
	}
	
	/**
	 * Writes the same layout the Scanner constructor parses, using every stored depth.
	 */
	public void writeToFile(PrintWriter out, int nLayers, int nNodes)
	{
		String line = cellNum + " " + nVeg + " " + nBands;
		for(int i=0; i<node_depth.length; i++)
		{
			line += " " + node_depth[i];
		}
		
		out.println(line);
		
		for(int i=0; i<vegsSnowBands.length; i++)
		{
			out.println(vegsSnowBands[i].writeToFileLine(nLayers, nNodes));
		}
	}
	
	public void toArray(ArrayList<Double> to, int nLayers, int nNodes)
	{
		for(int i=0; i<nNodes; i++)
		{
			to.add(node_depth[i]);
		}
		
		for(int i=0; i<vegsSnowBands.length; i++)
		{
			vegsSnowBands[i].toArray(to, nLayers, nNodes);
		}
	}
	
	/**
	 * Matches toArray's output: nNodes depths plus each entry's own count.
	 */
	public int getVariableCount(int nLayers, int nNodes)
	{
		int result = nNodes;
		for(int i=0; i<vegsSnowBands.length; i++)
		{
			result += vegsSnowBands[i].getVariableCount(nLayers, nNodes);
		}
		
		return result;
	}

	/**
	 * Names look like "Cell_5 - node_depth_1", each bounded to 0..50.
	 */
	public void addVariables(ArrayList<ContVar> to, int nLayers, int nNodes)
	{
		String cell = "Cell_" + cellNum;
		for(int i=0; i<nNodes; i++)
		{
			to.add(new ContVar(cell + " - " + "node_depth_"+(i+1), 0.0, 50.0));
		}
		
		for(VegBandState vegBandState : vegsSnowBands)
		{
			vegBandState.addVariables(to, nLayers, nNodes, cell);
		}
	}
	
	public void addVariablesSO(ArrayList<maestro.ContVar> to, int nLayers, int nNodes)
	{
		String cell = "Cell_" + cellNum;
		for(int i=0; i<nNodes; i++)
		{
			to.add(new maestro.ContVar(cell + " - " + "node_depth_"+(i+1), 0.0, 50.0));
		}
		
		for(VegBandState vegBandState : vegsSnowBands)
		{
			vegBandState.addVariablesSO(to, nLayers, nNodes, cell);
		}
	}
}

/*
 * Loads a state file (a date line, a layer-count line, then cell blocks) and an optional route
 * file of extra flow values, and converts the whole state to and from a flat list of doubles.
 * toArray, the list constructor and getVariables/getVariablesSO all use one order: each cell's
 * values, then the extraQ values when present. Because of that order, index i in the flat list
 * matches the i-th variable description. A state built from a list needs an initial State to
 * supply the counts, the cell identifiers and whether extraQ exists. writeToFile writes both files
 * back in the formats the file constructor reads.
 */
package vic.state;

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

public class State
{
	public static final String ERR_INVALID_VALUE = "Cannot create state: at least one value is NaN";
	/**
	 * Route values are trimmed or zero-padded to exactly this many, and the list constructor reads
	 * exactly this many.
	 */
	public static final int EXTRA_Q_SIZE = 41;
	
	public LocalDateTime dateTime;
	public int nLayers;
	public int nNodes;
	public ArrayList<CellState> cells;
	public ArrayList<Double> extraQ; //can be null
	
	public State(String inputStateFile, String inputRouteFile) throws IOException
	{
		try(Scanner fromFile = new Scanner(new FileInputStream(new File(inputStateFile))))
		{
			//first line: date of the state
			String line = fromFile.nextLine();
			//lets hope that it is a valid line
			String[] tokens = line.split("\\s+");
			// The date line is ordered day, month, year.
			int year = Integer.valueOf(tokens[2]);
			int month = Integer.valueOf(tokens[1]);
			int day = Integer.valueOf(tokens[0]);
			//create the date-time object for state at midnight
			dateTime = LocalDateTime.of(year, month, day, 0, 0, 0, 0);
				
			//second line: layer count, node count
			line = fromFile.nextLine();
			tokens = line.split("\\s+");
			nLayers = Integer.valueOf(tokens[0]);
			nNodes = 1; //the node count in the file is ignored, it is assumed to be 1

			//the rest of the input file is states
			cells = new ArrayList<CellState>();
			// Each pass consumes one cell header plus nVeg + nBands entry lines; a trailing blank
			// line would be parsed as a cell and fail on Integer.valueOf.
			while(fromFile.hasNextLine())
			{
				CellState cellState = new CellState(fromFile, nLayers, nNodes);
				cells.add(cellState);
			}
		}
		
		// An empty route path leaves extraQ null, so it is left out of toArray, the variable lists
		// and the written route file.
		if(!inputRouteFile.equals(""))
		{
			extraQ = new ArrayList<Double>();
			try(Scanner fromFile = new Scanner(new FileInputStream(new File(inputRouteFile))))
			{
				while(fromFile.hasNextLine())
				{
					// One number per line; negatives are clamped to zero.
					double next = Double.valueOf(fromFile.nextLine()); 
					extraQ.add(Math.max(next, 0.0));
				}
			}
			
			//now ensure the length of this array - trim or expand as needed, from the end (the end arrives last)
			for(int i=extraQ.size(); i>EXTRA_Q_SIZE; i--)
			{
				// With 45 values this runs 4 times, dropping the last four.
				extraQ.remove(extraQ.size() - 1);
			}
			
			// With 30 values, 11 zeros are appended.
			for(int i=extraQ.size(); i<EXTRA_Q_SIZE; i++)
			{
				extraQ.add(0.0);
			}
		}
	}
	
	/**
	 * Any NaN in copyFrom throws before any field is set.
	 */
	public State(ArrayList<Double> copyFrom, LocalDateTime dateTime, State initial)
	{
		for(Double value : copyFrom) 
		{
			if(Double.isNaN(value)) throw new RuntimeException(ERR_INVALID_VALUE);
		}
		
		this.dateTime = dateTime;
		
		nLayers = initial.nLayers;
		nNodes = initial.nNodes;
		
		int start = 0;
		
		cells = new ArrayList<CellState>();
		for(CellState cell : initial.cells)
		{
			CellState newCell = new CellState(nLayers, nNodes, copyFrom, start, cell);
			cells.add(newCell);
			// Moves start to the next cell's first value, using the count of the cell just built.
			start += newCell.getVariableCount(nLayers, nNodes);
		}
		
		if(initial.extraQ != null)
		{
			extraQ = new ArrayList<Double>();
			for(int i=0; i<EXTRA_Q_SIZE; i++)
			{
				// Extra flow values sit right after all cell values and are clamped to zero.
				extraQ.add(Math.max(copyFrom.get(start + i), 0.0));
			}
		}
	}
	
	public void writeToFile(String outputStateFile, String outputRouteFile) throws IOException
	{
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputStateFile)));
		out.println(dateTime.getDayOfMonth()+" "+dateTime.getMonthValue()+" "+dateTime.getYear());
		// The second number is written as 3, but the file constructor ignores it and uses 1 nodes,
		// so reloading is unaffected.
		out.println(nLayers+" "+3);
		
		for(CellState cell : cells)
		{
			cell.writeToFile(out, nLayers, nNodes);
		}
		
		out.close();

		if(outputRouteFile.equals("") || extraQ == null) return;

		out = new PrintWriter(new BufferedWriter(new FileWriter(outputRouteFile)));
		for (int i=0; i<extraQ.size(); i++)
		{
			out.println(extraQ.get(i));
		}

		out.close();
	}
	
	public ArrayList<Double> toArray()
	{
		ArrayList<Double> result = new ArrayList<Double>();
		for(CellState cellState : cells)
		{
			cellState.toArray(result, nLayers, nNodes);
		}

		if(extraQ == null) return result;
		for(int i=0; i<extraQ.size();i++)
		{
			result.add(extraQ.get(i));
		}

		return result;
	}
	
	public ArrayList<ContVar> getVariables()
	{
		ArrayList<ContVar> result = new ArrayList<ContVar>();
		for(CellState cellState : cells)
		{
			cellState.addVariables(result, nLayers, nNodes);
		}

		if(extraQ == null) return result;
		for(int i=0; i<extraQ.size(); i++)
		{
			result.add(new ContVar("Extra streamflow_"+(i+1),0.0,10.0));
		}

		return result;
	}
	
	public ArrayList<maestro.ContVar> getVariablesSO()
	{
		ArrayList<maestro.ContVar> result = new ArrayList<maestro.ContVar>();
		for(CellState cellState : cells)
		{
			cellState.addVariablesSO(result, nLayers, nNodes);
		}

		if(extraQ == null) return result;
		for(int i=0; i<extraQ.size(); i++)
		{
			result.add(new maestro.ContVar("Extra streamflow_"+(i+1),0.0,10.0));
		}

		return result;
	}
}

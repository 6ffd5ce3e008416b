/*
 * Holds one vegetation/band entry: per-layer moisture and ice, scalar water and snow values, and
 * optional per-node temperatures. A text line, the flat list of doubles and the ContVar
 * descriptions all use one field order: moist, ice, wDew, last_snow, swq, surf_temp, pack_temp,
 * density, snowCanopy, then node_T. Whether node_T exists is decided when a line is parsed, and it
 * is copied from the template entry when rebuilding from a list. That choice also sets the count
 * getVariableCount returns.
 */
package vic.state;

import java.util.ArrayList;
import java.util.Scanner;

import maestro_mo.ContVar;

public class VegBandState
{
	public int veg;
	public int band;
	
	public double[] moist;
	public double[] ice;
	public double wDew;
	public int last_snow;
    public double swq;
	public double surf_temp;
	public double pack_temp;
	public double density;
	public double snowCanopy;
	public double[] node_T;
	
	public VegBandState(Scanner fromFile, int nLayers, int nNodes)
	{
		String line = fromFile.nextLine();
		// from is the running token index; the tokens are consumed strictly in field order.
		String[] parts = line.split(" ");
		int from = 0;
		
		veg = Integer.valueOf(parts[from++]);
		band = Integer.valueOf(parts[from++]);
		
		//watch out for the order, must be the same everywhere
		moist = new double[nLayers];
		for(int i=0; i<nLayers; i++)
		{
			moist[i] = Double.valueOf(parts[from++]);
		}
		
		ice = new double[nLayers];
		for(int i=0; i<nLayers; i++)
		{
			ice[i] = Double.valueOf(parts[from++]);
		}
		
		wDew = Double.valueOf(parts[from++]);
		// Parsed as a double and then truncated, so "3.7" gives 3.
		last_snow = (int)Double.parseDouble(parts[from++]);
	    swq = Double.valueOf(parts[from++]);
		surf_temp = Double.valueOf(parts[from++]);
		pack_temp = Double.valueOf(parts[from++]);
		density = Double.valueOf(parts[from++]);
		
		snowCanopy = Double.valueOf(parts[from++]);
		
		// If no token remains after snowCanopy, node_T stays null and the entry contributes nNodes
		// fewer values everywhere.
		if(from >= parts.length) //lets hope that node count is also 1
		{
			//node temperatures missing
			node_T = null;
			return;
		}
		
		node_T = new double[nNodes];
		for(int i=0; i<nNodes; i++)
		{
			node_T[i] = Double.valueOf(parts[from++]);
		}
	}
	
	/**
	 * start indexes this entry's first value in from; the caller advances its own index using
	 * getVariableCount.
	 */
	public VegBandState(int nLayers, int nNodes, ArrayList<Double> from, int start, VegBandState initial)
	{
		veg = initial.veg;
		band = initial.band;
		
		moist = new double[nLayers];
		for(int i=0; i<nLayers; i++)
		{
			// Moist, ice, wDew, last_snow, swq, density and snowCanopy are clamped to zero; the
			// three temperature fields may stay negative.
			moist[i] = Math.max(from.get(start++), 0.0);
		}
		
		ice = new double[nLayers];
		for(int i=0; i<nLayers; i++)
		{
			ice[i] = Math.max(from.get(start++), 0.0);
		}

		wDew = Math.max(from.get(start++), 0.0);
		// Clamped and then truncated toward zero, so 2.9 becomes 2.
		last_snow = (int)Math.max(from.get(start++), 0.0);
		swq = Math.max(from.get(start++), 0.0);
		surf_temp = from.get(start++);
		pack_temp = from.get(start++);
		density = Math.max(from.get(start++), 0.0);
		
		snowCanopy = Math.max(from.get(start++), 0.0);
		
		// Whether node_T exists follows the template, not how many values remain in from.
		if(initial.node_T != null)
		{
			node_T = new double[nNodes];
			for(int i=0; i<nNodes; i++)
			{
				node_T[i] = from.get(start++);
			}
		}
	}
	
	/**
	 * Produces one line in the layout the Scanner constructor parses.
	 */
	public String writeToFileLine(int nLayers, int nNodes)
	{
		String result = veg+" "+band;
		
		for(int i=0; i<nLayers; i++)
		{
			result += " " + moist[i];
		}
		
		for(int i=0; i<nLayers; i++)
		{
			result += " " + ice[i];
		}
		result += " " + wDew + " " + last_snow + " " + swq + " " + surf_temp;
		result +=  " " + pack_temp + " " + density + " " + snowCanopy;		
		if(node_T != null)
		{
			for(int i=0; i<nNodes; i++)
			{
				result += " " + node_T[i];
			}
		}
		
		return result;
	}
	
	public void toArray(ArrayList<Double> to, int nLayers, int nNodes)
	{
		for(int i=0; i<nLayers; i++)
		{
			to.add(moist[i]);
		}
		
		for(int i=0; i<nLayers; i++)
		{
			to.add(ice[i]);
		}
		
		to.add(wDew);
		// Stored as a double so the flat list holds one type.
		to.add((double) last_snow);
		to.add(swq);
		to.add(surf_temp);
		to.add(pack_temp);
		to.add(density);
		to.add(snowCanopy);
		
		if(node_T != null)
		{
			for(int i=0; i<nNodes; i++)
			{
				to.add(node_T[i]);
			}
		}
	}
	
	public int getVariableCount(int nLayers, int nNodes)
	{
		// There are 7 scalars, plus moist and ice for each layer, plus node temperatures when
		// present; e.g. 3 layers, 1 node with node_T gives 7 + 6 + 1 = 14.
		return 7 + 2 * nLayers + (node_T != null ? nNodes : 0);
	}

	public void addVariables(ArrayList<ContVar> to, 
			int nLayers, int nNodes, String parentId)
	{
		// The label adds veg and band to the cell id, e.g. "Cell_5 (2/0)".
		String label = parentId + " ("+veg+"/"+this.band+")";
		for(int i=0; i<nLayers; i++)
		{
			to.add(new ContVar(label + " - " + "moist["+(i+1)+"]", 0.0, 1000.0));
		}
		
		for(int i=0; i<nLayers; i++)
		{
			to.add(new ContVar(label + " - " + "ice["+(i+1)+"]", 0.0, 1000.0));
		}
		
		to.add(new ContVar(label + " - " + "wDew", 0.0, 1000.0));
		to.add(new ContVar(label + " - " + "last_snow", 0.0, 1000.0));
		// swq and snowCanopy are bounded to 0..2, the temperature fields to -100..100 and density
		// to 0..2000.
		to.add(new ContVar(label + " - " + "swq", 0.0, 2.0));
		to.add(new ContVar(label + " - " + "surf_temp", -100.0, 100.0));
		to.add(new ContVar(label + " - " + "pack_temp", -100.0, 100.0));
		to.add(new ContVar(label + " - " + "density", 0.0, 2000.0));
		to.add(new ContVar(label + " - " + "snowCanopy", 0.0, 2.0));
		
		if(node_T != null)
		{
			for(int i=0; i<nNodes; i++)
			{
				to.add(new ContVar(label + " - " + "node_T["+(i+1)+"]", -100.0, 100.0));
			}
		}
	}
	
	/**
	 * Same sequence and bounds as addVariables, but builds maestro.ContVar objects.
	 */
	public void addVariablesSO(ArrayList<maestro.ContVar> to, 
			int nLayers, int nNodes, String parentId)
	{
		String label = parentId + " ("+veg+"/"+this.band+")";
		for(int i=0; i<nLayers; i++)
		{
			to.add(new maestro.ContVar(label + " - " + "moist["+(i+1)+"]", 0.0, 1000.0));
		}
		
		for(int i=0; i<nLayers; i++)
		{
			to.add(new maestro.ContVar(label + " - " + "ice["+(i+1)+"]", 0.0, 1000.0));
		}
		
		to.add(new maestro.ContVar(label + " - " + "wDew", 0.0, 1000.0));
		to.add(new maestro.ContVar(label + " - " + "last_snow", 0.0, 1000.0));
		to.add(new maestro.ContVar(label + " - " + "swq", 0.0, 2.0));
		to.add(new maestro.ContVar(label + " - " + "surf_temp", -100.0, 100.0));
		to.add(new maestro.ContVar(label + " - " + "pack_temp", -100.0, 100.0));
		to.add(new maestro.ContVar(label + " - " + "density", 0.0, 2000.0));
		to.add(new maestro.ContVar(label + " - " + "snowCanopy", 0.0, 2.0));
		
		if(node_T != null)
		{
			for(int i=0; i<nNodes; i++)
			{
				to.add(new maestro.ContVar(label + " - " + "node_T["+(i+1)+"]", -100.0, 100.0));
			}
		}
	}
}

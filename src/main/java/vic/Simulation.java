/*
 * Sets up a working folder for an external VIC executable, runs it and reads back its results. run
 * creates the folders and writes the global parameter file. It copies the parameters, writes each
 * cell's forcing, the initial state and the observed flow, then starts the process and polls until
 * it exits with its output files filled. getEndState and getStreamflow read the files named by the
 * end date and plot_file.dat, so they need a finished run first.
 */
package vic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Scanner;

import vic.state.State;

public class Simulation {
	
	/**
	 * Default wait in milliseconds; 600000 is ten minutes.
	 */
	private static final long TIMEOUT = 600000;
	private static final String ERR_TIMED_OUT = "Simulation timed out";
	
	public String folder;
	public State initialState;
	public LocalDateTime start;
	public LocalDateTime end;
	public Duration timeStep;
	public String parametersFolder;
	public ArrayList<Forcing> cellForcings;
	public ArrayList<Double> observedQ;
	public ArrayList<String> globalFileParams;
	
	public Simulation(String folder, State initialState, LocalDateTime start, LocalDateTime end, 
			Duration timeStep,
			String parametersFolder, ArrayList<Forcing> cellForcings, ArrayList<Double> observedQ,
			ArrayList<String> globalFileParams) {
		this.folder = folder;
		this.initialState = initialState;
		this.start = start;
		this.end = end;
		this.timeStep = timeStep;
		this.parametersFolder = parametersFolder;
		this.cellForcings = cellForcings;
		this.observedQ = observedQ;
		this.globalFileParams = globalFileParams;
	}
	
	
	public void run(String vicExec) throws IOException {
		run(vicExec, TIMEOUT);
	}
	
	public void run(String vicExec, long maxTime) throws IOException {
		// Create folders
		String fFolder = folder + "/Forcing";
		// createDirectory throws when the folder already exists; that is ignored so a folder can
		// be reused across runs.
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder));
		} catch (IOException ie) { }
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(fFolder));
		} catch (IOException ie) { }
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder+"/Output"));
		} catch (IOException ie) { }
		
		// Write parameters
		writeGlobalParamFile();
		// A failed parameter copy is only printed and the run goes on.
		try {
			copyFolder(new File(this.parametersFolder), new File(folder+"/Parameters"));
		} catch (IOException ie) {
			ie.printStackTrace();
		}

		// Write forcings
		String prefix = "cell";
		for (Forcing cellForcing : cellForcings) {
			cellForcing.writeToFile(fFolder, prefix, this.start, this.end);
		}
		
		// Write initial state and observed Q
		LocalDateTime date = this.initialState.dateTime;
		// State files are named by day, month and year: 5 March 2001 gives state_05032001, the
		// same name written as INIT_STATE in the global file.
		String initStateFile = folder + String.format("/state_%1$02d%2$02d%3$04d", 
				date.getDayOfMonth(), date.getMonthValue(), date.getYear());
		String initRoutFile = folder + String.format("/state_rout_%1$02d%2$02d%3$04d", 
				date.getDayOfMonth(), date.getMonthValue(), date.getYear());
		this.initialState.writeToFile(initStateFile, initRoutFile);
		writeObservedQFile();

		Path plotFile = FileSystems.getDefault().getPath(folder+"/plot_file.dat");
		Path endRoutFile = FileSystems.getDefault().getPath(folder + 
				String.format("/state_rout_%1$02d%2$02d%3$04d", 
				end.getDayOfMonth(), end.getMonthValue(), end.getYear())); 
		// Old outputs are removed so the poll below cannot take a previous run's non-empty files
		// as proof this run has ended.
		if (Files.exists(plotFile)) {
			Files.delete(plotFile);
		}
		if (Files.exists(endRoutFile)) {
			Files.delete(endRoutFile);
		}
		// Run VIC and wait until it has ended and both output files are non-empty. Its output is
		// discarded, so that a full pipe cannot block it.
		ProcessBuilder pb = new ProcessBuilder(vicExec, "");
		pb.directory(new File(folder));
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		long start = System.currentTimeMillis();
		Process process = pb.start();
		boolean finished = false;
		long current = 0;
		// The loop polls continuously with no pause. While an output file is still missing,
		// Files.size throws, and that counts as not finished.
		while(!finished) {
			current = System.currentTimeMillis();
			boolean timedOut = current - start > maxTime;
			if (timedOut) {
				// Thrown after maxTime milliseconds without VIC ending with both files non-empty; VIC
				// is stopped first.
				process.destroyForcibly();
				throw new RuntimeException(ERR_TIMED_OUT);
			}
			try {
				finished = !process.isAlive() && Files.size(plotFile) > 0 && Files.size(endRoutFile) > 0;
			} catch (Exception e){
				finished = false;
			}
		}
	}
	
	
	/**
	 * Reads the state files the executable saves at the end date, named by the same day-month-year
	 * pattern as the initial state.
	 */
	public State getEndState() throws IOException {
		String endStateFile = folder + String.format("/state_%1$02d%2$02d%3$04d", 
				end.getDayOfMonth(), end.getMonthValue(), end.getYear());
		String endRoutFile = folder + String.format("/state_rout_%1$02d%2$02d%3$04d", 
				end.getDayOfMonth(), end.getMonthValue(), end.getYear());
		return new State(endStateFile, endRoutFile);
	}
	
	/**
	 * Takes the last whitespace token of each line of plot_file.dat, so "1 2 3.5" adds 3.5.
	 */
	public ArrayList<Double> getStreamflow() throws IOException {
		ArrayList<Double> hydrograph = new ArrayList<Double>();
		String fileRoute = folder + "/plot_file.dat";
		try (Scanner scanner = new Scanner(new FileInputStream(new File(fileRoute)))) {
			while (scanner.hasNextLine()) {
				String[] tokens = scanner.nextLine().split("\\s+");
				hydrograph.add(Double.valueOf(tokens[tokens.length - 1]));
			}
		}
		return hydrograph;
	}
	
	/**
	 * The date block is written twice, once before and once after the caller's globalFileParams
	 * lines. The step is written in whole hours, so a one-day step writes 24.
	 */
	private void writeGlobalParamFile() throws IOException {
		String configFile = folder + "/vic_global_file_val";
		try {
			Files.delete(FileSystems.getDefault().getPath(configFile));
		} catch (IOException ie) { }
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, false)));
		
		// Simulation parameters
		out.println("TIME_STEP\t\t\t\t"+this.timeStep.toHours());
		out.println("STARTYEAR\t\t\t\t"+this.start.getYear());
		out.println("STARTMONTH\t\t\t\t"+this.start.getMonthValue());
		out.println("STARTDAY\t\t\t\t"+this.start.getDayOfMonth());
		out.println("STARTHOUR\t\t\t\t0");
		out.println("ENDYEAR\t\t\t\t"+this.end.getYear());
		out.println("ENDMONTH\t\t\t\t"+this.end.getMonthValue());
		out.println("ENDDAY\t\t\t\t\t"+this.end.getDayOfMonth());
		out.println("");
		
		// Global parameters
		for (String line : globalFileParams) 
			out.println(line);
		out.println("");

		// Output
		out.println("TIME_STEP\t\t\t\t"+this.timeStep.toHours());
		out.println("STARTYEAR\t\t\t\t"+this.start.getYear());
		out.println("STARTMONTH\t\t\t\t"+this.start.getMonthValue());
		out.println("STARTDAY\t\t\t\t"+this.start.getDayOfMonth());
		out.println("STARTHOUR\t\t\t\t0");
		out.println("ENDYEAR\t\t\t\t"+this.end.getYear());
		out.println("ENDMONTH\t\t\t\t"+this.end.getMonthValue());
		out.println("ENDDAY\t\t\t\t\t"+this.end.getDayOfMonth());
		
		out.println("");	
		// The relative state name resolves in folder because the process runs with folder as its
		// working directory. STATEYEAR, STATEMONTH and STATEDAY ask for the end state that
		// getEndState reads.
		LocalDateTime date = this.initialState.dateTime;
		String initStateFile = String.format("state_%1$02d%2$02d%3$04d", 
				date.getDayOfMonth(), date.getMonthValue(), date.getYear());
		out.println("INIT_STATE\t\t\t\t"+initStateFile);
		out.println("STATENAME\t\t\t\tstate");
		out.println("STATEYEAR\t\t\t\t"+this.end.getYear());
		out.println("STATEMONTH\t\t\t\t"+this.end.getMonthValue());
		out.println("STATEDAY\t\t\t\t"+this.end.getDayOfMonth());
		out.println("BINARY_STATE_FILE\t\tFALSE");
		
		// Files
		out.println("");
		// These relative paths point at the folders and files that run creates and fills inside
		// folder.
		out.println("FORCING1\t\t\t\tForcing/cell_");
		out.println("RESULT_DIR\t\t\t\tOutput/");
		out.println("RIVER_NET_FILE\t\t\tParameters/river_net.dat");
		out.println("OVERLAND_NET_FILE\t\tParameters/overland_net.dat");
		out.println("GRID_LIST_FILE\t\t\tParameters/cell_list.dat");
		
		out.close();
	}
	
	/**
	 * Writes observed flows numbered from 1. When observedQ is null, it writes -9999.0 for every
	 * step with both ends included: 1 to 10 Jan with a one-day step gives 9 steps and 10 rows.
	 */
	private void writeObservedQFile() throws IOException {
		String obsQFile = folder + "/observed_q.dat";
		try {
			Files.delete(FileSystems.getDefault().getPath(obsQFile));
		} catch (IOException ie) { }
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(obsQFile, false)));
		int index = 1;
		if (this.observedQ != null) {
			for (Double streamflow : this.observedQ) {	
				out.println(index + "\t"+streamflow);
				index++;
			}
		} else {
			int timeSteps = (int) (Duration.between(start, end).toMillis() / timeStep.toMillis());
			for (int t = 0; t <= timeSteps; t++) {
				out.println((t + 1) + "\t-9999.0");
			}
		}
		
		out.close();
	}
	
	/**
	 * Copies recursively, making target directories only where absent and overwriting same-named
	 * files. Files already in the target but not in the source are kept.
	 */
	private static void copyFolder(File source, File target) throws IOException { 
		 if(source.isDirectory()) {
		        if(!target.exists())
		            target.mkdir();

		        String[] files = source.list();
		        for(String name : files) {
		            File srcFile = new File(source, name);
		            File destFile = new File(target, name);
		            copyFolder(srcFile,destFile);
		        }
		    } else {
		        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		    }
		
	}
	
}

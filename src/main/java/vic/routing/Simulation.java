/*
 * Prepares a working folder for one VIC model run, launches the VIC executable in it, waits for
 * its flux output, then routes that output through a Muskingum network and keeps the routed
 * streamflow per element. run must be called before getStreamflow, getEvaporation,
 * getSoilMoisture, writeStreamflowToFile or getEndState, because they read routingResults or the
 * files that VIC and the routing step leave in folder. run writes the global parameter file,
 * copies the parameters, and writes the soils, forcings and initial state. It then deletes old
 * flux files so that their growing size can signal progress. The evaporation and soil-moisture
 * readers parse the same per-cell flux files after the run.
 */
package vic.routing;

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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

import utilities.stat.ContSeries;

import vic.Forcing;
import vic.Soil;

public class Simulation {
	
	/**
	 * Maximum time for the simulation to run (ms)
	 * (5min)
	 */
	public static final long TIMEOUT = 300000;
	
	/**
	 * Time to wait before reading the output files (in case VIC is still writing) (ms)
	 */
	public static final long DEF_OUTPUT_WRITE_WAIT = 500;
	
	/**
	 * Expected file size per time step (in bytes)
	 */
	public static final int FILE_SIZE_PER_STEP = 120;
	
	public static final String ERR_TIMED_OUT = "Simulation timed out";
	
	public static final String ERR_NO_SIMULATION = "The simulation has not been performed yet";
	
	/**
	 * Working folder; the paths VIC reads from the global file are relative to it, because the
	 * process is started with it as its working directory.
	 */
	public String folder;
	/**
	 * Its date names the initial state file, and its layer count sets how many soil-moisture
	 * columns are read back.
	 */
	public State initialState;
	public LocalDateTime start, end;
	public Duration timeStep;
	public String parametersFolder;
	public ArrayList<Soil> soils;
	public MuskingumNetwork network;
	/**
	 * Keyed by cell id in the form "x, y"; the output readers rebuild each flux file name from
	 * these coordinates and add each cell's value together with its area.
	 */
	public Hashtable<String, Double> areas;
	public ArrayList<String> outputs;
	public Hashtable<String, Double> directFractions;
	public ArrayList<Forcing> cellForcings;
	public ArrayList<String> globalFileParams;
	/**
	 * When null, the global file points VIC at the Forcing subfolder that run fills from
	 * cellForcings.
	 */
	public String forcingFolder;
	
	/**
	 * Null until run finishes routing; the streamflow accessors throw ERR_NO_SIMULATION while it
	 * is null.
	 */
	public Hashtable<String, ArrayList<Double>> routingResults;
	
	public long timeOut; //ms
	/**
	 * Pause after VIC is seen to finish and before the routing reads its files; the constructor
	 * sets it to DEF_OUTPUT_WRITE_WAIT.
	 */
	public long outputWriteWait; //ms
	
	/**
	 * Only stores the references; nothing is written or checked until run, and forcingFolder stays
	 * null unless it is set.
	 */
	public Simulation(
			String folder,
			State initialState,
			LocalDateTime start,
			LocalDateTime end,
			Duration timeStep,
			String parametersFolder,
			ArrayList<Soil> soils,
			MuskingumNetwork network,
			Hashtable<String, Double> areas,
			ArrayList<String> outputs,
			Hashtable<String, Double> directFractions,
			ArrayList<Forcing> cellForcings,
			ArrayList<String> globalFileParams) {
		this.folder = folder;
		this.initialState = initialState;
		this.start = start;
		this.end = end;
		this.timeStep = timeStep;
		this.parametersFolder = parametersFolder;
		this.soils = soils;
		this.network = network;
		this.areas = areas;
		this.outputs = outputs;
		this.directFractions = directFractions;
		this.cellForcings = cellForcings;
		this.globalFileParams = globalFileParams;
		this.outputWriteWait = DEF_OUTPUT_WRITE_WAIT;
	}
	
	public String getForcingFolder() {
		return forcingFolder;
	}

	public void setForcingFolder(String forcingFolder) {
		this.forcingFolder = forcingFolder;
	}

	public void run(String vicExec) throws IOException {
		run(vicExec, TIMEOUT);
	}
	
	/**
	 * Runs VIC with a limit of maxTime ms; if the output is not complete in time, VIC is killed
	 * and a RuntimeException with ERR_TIMED_OUT is thrown.
	 */
	public void run(String vicExec, long maxTime) throws IOException {
		String fFolder = folder + "/Forcing";
		// Failures to create a directory are ignored, so a folder left by an earlier run can be
		// reused.
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder)); }
		catch (IOException e1){}
		if (cellForcings != null) try { Files.createDirectory(FileSystems.getDefault().getPath(fFolder)); }
		catch (IOException e1){}
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder + "/Output")); }
		catch (IOException e1){}
		
		writeGlobalParamFile();
		// The soil file is written after the copy, so it replaces any soil.txt that came with the
		// parameters folder.
		copyFolder(new File(parametersFolder), new File(folder + "/Parameters"));
		Soil.writeSoilFile(soils, folder + "/Parameters/soil.txt");
		if (cellForcings != null) {
			String prefix = "cell";
			for (Forcing cellForcing: cellForcings) {
				cellForcing.writeToFile(fFolder, prefix, start, end);
			}
		}
		
		//Write state files to file
		LocalDateTime date = initialState.dateTime;
		// The name is state_ followed by the two-digit day, two-digit month and four-digit year of
		// the state date, which matches INIT_STATE in the global file.
		String initStateFile = folder + String.format("/state_%1$02d%2$02d%3$04d", date.getDayOfMonth(),
				date.getMonthValue(), date.getYear());
		String initRoutFile = folder + "/init routing state.txt";
		initialState.writeToFiles(initStateFile, initRoutFile);
		
		//Just to be sure, delete the required files, so we know that any new file is "fresh"
		String routingFile = folder + "/Parameters/routing.txt";
		String vicOutputFolder = folder + "/Output/";
		// The flux files the routing needs are listed from routing.txt; deleting them first means
		// any file found later was written by this run.
		ArrayList<String> files = MuskingumRouting.getRequiredFluxFiles(routingFile, vicOutputFolder);
		for (String file: files) Files.deleteIfExists(FileSystems.getDefault().getPath(file));
		
		//Run VIC
		ProcessBuilder pb = new ProcessBuilder(vicExec, "");
		// VIC runs inside folder so that the relative paths in vic_global_file_val resolve.
		pb.directory(new File(folder));
		// VIC's output is discarded, so that a full pipe cannot block it.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		long execStart = System.currentTimeMillis();
		// Completion is VIC ending with its output files past the expected size; at the timeout
		// VIC is stopped.
		Process process = pb.start();
		
		//Wait for VIC to finish
		boolean finished = false;
		Path resultFile = null;
		long current = 0;
		// The expected size grows with the step count. For example, 10 days at a 24-hour step is
		// 14400 / 1440 = 10 steps, so each flux file must exceed 1200 bytes.
		int totalSteps = (int)(Duration.between(start, end).toMinutes() / timeStep.toMinutes());
		int expectedFileSize = totalSteps*FILE_SIZE_PER_STEP;
		// Polls until every flux file is past the expected size and the process has exited.
		while (!finished) {
			current = System.currentTimeMillis();
			boolean timedOut = current - execStart > maxTime;
			if (timedOut) {
				process.destroyForcibly();
				throw new RuntimeException(ERR_TIMED_OUT);
			}
			// Files.size throws while a file does not exist yet; that poll then simply counts as
			// unfinished.
			try {
				//We assume the simulation hasn't finished until all output files have reached the expected size
				for (int f = 0; f < files.size(); f++) {
					resultFile = FileSystems.getDefault().getPath(files.get(f));
					// A file that is large enough is dropped from the list, and f is stepped back
					// so that the element shifted into its slot is not skipped.
					if (Files.size(resultFile) > expectedFileSize) files.remove(f--);
				}
				finished = files.size() == 0 && !process.isAlive();
			}
			//Exception due to the file not existing yet
			catch (Exception e) {finished = false;}
		}
		//Wait for the model to finish writing the output
		try {
			// Waits on this object's monitor for outputWriteWait ms; an interrupt just ends the
			// pause early.
			synchronized(this) {wait(this.outputWriteWait);}
		}
		catch (InterruptedException e) {
			//Do nothing, we have no problem with finishing the thread early
		}
		
		//Perform routing
		String finalRoutingState = folder + "/final routing state.txt";
		// toHours truncates, so the routing step is in whole hours, and any step under 24 hours
		// uses the subdaily file layout.
		double hours = timeStep.toHours();
		boolean subDailyTimeStep = hours < 24;
		MuskingumRouting routing;
		// Without an in-memory network, the routing reads its topology from routing.txt in the
		// copied parameters.
		if (network == null) {
			routing = new MuskingumRouting(
					routingFile,
					initRoutFile,
					vicOutputFolder,
					hours, subDailyTimeStep);
		} else {
			routing = new MuskingumRouting(
					network,
					areas,
					outputs,
					directFractions,
					initRoutFile,
					vicOutputFolder,
					hours, subDailyTimeStep);
		}
		this.routingResults = routing.performRouting();
		// The saved file is the routing part that getEndState reads back.
		routing.saveStateFile(finalRoutingState);
	}

	/**
	 * Reads the state VIC wrote for the end date (STATENAME state with the end day, month and
	 * year) plus the final routing state saved by run, so it only works after run.
	 */
	public State getEndState() throws IOException {
		String endStateFile = folder + String.format("/state_%1$02d%2$02d%3$04d", end.getDayOfMonth(),
				end.getMonthValue(), end.getYear());
		String endRoutFile = folder + "/final routing state.txt";
		return new State(endStateFile, endRoutFile);
	}
	
	/**
	 * Returns null for an id that has no routed series.
	 */
	public ArrayList<Double> getStreamflow(String elementId) {
		if (this.routingResults == null) throw new RuntimeException(ERR_NO_SIMULATION);
		return routingResults.get(elementId);
	}
	
	/**
	 * Gives the mean of one flux column per time step over all cells in areas. It needs network
	 * and a completed run, because the step count is taken from the first element's streamflow.
	 */
	public ArrayList<Double> getEvaporation() throws IOException {
		String id = network.getElementIds().get(0);
		int timeSteps = getStreamflow(id).size();
		ArrayList<ContSeries> evapStats = new ArrayList<ContSeries>(timeSteps);
		for (int t = 0; t < timeSteps; t++) evapStats.add(new ContSeries(true));
		
		//Read VIC output files
		String vicOutputFolder = folder + "/Output/";
		double hours = timeStep.toHours();
		boolean subDailyTimeStep = hours < 24;
		int runoffCol = subDailyTimeStep ? 6 : 5;
		// The runoff columns in the subdaily and daily files are different
		for (String cellId: areas.keySet()) {
			double area = areas.get(cellId);
			String[] tokens = cellId.split(", ");
			// Ids that are not "x, y" pairs are skipped.
			if (tokens.length < 2) continue;
			double xCoord = Double.valueOf(tokens[0]);
			double yCoord = Double.valueOf(tokens[1]);
			// The coordinates are reprinted with Double.toString, so an id of "45.5, -73" looks
			// for fluxes_45.5_-73.0.
			String route = vicOutputFolder + "/fluxes_" + xCoord + "_" + yCoord;
			try (Scanner scanner = new Scanner(new FileInputStream(new File(route)))) {
				scanner.nextLine(); //Skip header
				int t = 0;
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					tokens = line.trim().split("\t");
					// Short rows are skipped without advancing t, so they do not shift later
					// steps; a file with more full rows than timeSteps makes get(t) throw.
					if (tokens.length < (runoffCol+1)) continue;
					// Reads index runoffCol-1, which is column 5 for subdaily files and column 4
					// for daily ones.
					double evaporation = Double.valueOf(tokens[runoffCol-1]);
					ContSeries series = evapStats.get(t);
					series.addValue(evaporation, area);
					t++;
				}
			}
		}
		
		//Get final stats
		ArrayList<Double> evaporation = new ArrayList<Double>(timeSteps);
		// getMean of each step's series gives one value per routed step.
		for (int t = 0; t < timeSteps; t++) evaporation.add(evapStats.get(t).getMean());
		return evaporation;
	}
	
	public ArrayList<Double> getSoilMoisture() throws IOException {
		String id = network.getElementIds().get(0);
		int timeSteps = getStreamflow(id).size();
		ArrayList<ContSeries> smStats = new ArrayList<ContSeries>(timeSteps);
		for (int t = 0; t < timeSteps; t++) smStats.add(new ContSeries(true));
		
		//Read VIC output files
		String vicOutputFolder = folder + "/Output/";
		double hours = timeStep.toHours();
		boolean subDailyTimeStep = hours < 24;
		int runoffCol = subDailyTimeStep ? 6 : 5;
		// The runoff columns in the subdaily and daily files are different
		for (String cellId: areas.keySet()) {
			double area = areas.get(cellId);
			String[] tokens = cellId.split(", ");
			if (tokens.length < 2) continue;
			double xCoord = Double.valueOf(tokens[0]);
			double yCoord = Double.valueOf(tokens[1]);
			String route = vicOutputFolder + "/fluxes_" + xCoord + "_" + yCoord;
			try (Scanner scanner = new Scanner(new FileInputStream(new File(route)))) {
				scanner.nextLine(); //Skip header
				int t = 0;
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					tokens = line.trim().split("\t");
					if (tokens.length < (runoffCol+1)) continue;
					double soilMoisture = 0;
					// Sums nLayers consecutive columns, starting three past runoffCol; for
					// example, a subdaily file with 3 layers sums indices 9, 10 and 11.
					for (int i = runoffCol+3; i < runoffCol+3+initialState.nLayers; i++) {
						soilMoisture += Double.valueOf(tokens[i]);
					}
					// Negative totals are clamped to zero before they are added.
					soilMoisture = Math.max(soilMoisture, 0);
					ContSeries series = smStats.get(t);
					series.addValue(soilMoisture, area);
					t++;
				}
			}
		}
		
		//Get final stats
		ArrayList<Double> soilMoisture = new ArrayList<Double>(timeSteps);
		for (int t = 0; t < timeSteps; t++) soilMoisture.add(smStats.get(t).getMean());
		return soilMoisture;
	}
	
	/**
	 * Writes one tab-separated column per output id, and each row is stamped with the end of its
	 * step, so the first row is start plus timeStep. For example, a span of two daily steps gives
	 * two rows, using indices 0 and 1.
	 */
	public void writeStreamflowToFile(String file, DateTimeFormatter formatter) throws IOException {
		if (this.routingResults == null) throw new RuntimeException(ERR_NO_SIMULATION);
		LocalDateTime current = start;
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)))) {
			String line;
			String header = "Date_time";
			for (String elem: outputs) header += "\t" + elem;
			out.println(header);
			for (int index = 0; current.isBefore(end); index++) {
				current = current.plus(timeStep);
				line = current.format(formatter);
				// Throws a NullPointerException if an output id has no routed series.
				for (String elem: outputs) line += "\t" + routingResults.get(elem).get(index);
				out.println(line);
			}
		}
	}
	
	public void writeNetworkToFile(String file) throws IOException {
		MuskingumRouting.writeNetworkFile(network, areas, outputs, directFractions, file);
	}
	
	/**
	 * Recreates the VIC global file from scratch. It writes the simulation period, the caller's
	 * globalFileParams lines verbatim, the period block again, and the initial and output state
	 * settings. It ends with the forcing, output and network paths, all relative to folder.
	 */
	private void writeGlobalParamFile() throws IOException {
		String configFile = folder + "/vic_global_file_val";
		try {Files.delete(FileSystems.getDefault().getPath(configFile));}
		catch (IOException e) {}
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, false)));
		
		//Parameter section
		out.println("TIME_STEP\t\t\t\t" + timeStep.toHours());
		out.println("STARTYEAR\t\t\t\t" + start.getYear());
		out.println("STARTMONTH\t\t\t\t" + start.getMonthValue());
		out.println("STARTDAY\t\t\t\t" + start.getDayOfMonth());
		// The start hour is always 0, so simulations begin at midnight of the start day.
		out.println("STARTHOUR\t\t\t\t0");
		out.println("ENDYEAR\t\t\t\t" + end.getYear());
		out.println("ENDMONTH\t\t\t\t" + end.getMonthValue());
		out.println("ENDDAY\t\t\t\t\t" + end.getDayOfMonth());
		out.println("");
		for (String line: globalFileParams) {
			out.println(line);
		}
		out.println("");
		out.println("TIME_STEP\t\t\t\t" + timeStep.toHours());
		out.println("STARTYEAR\t\t\t\t" + start.getYear());
		out.println("STARTMONTH\t\t\t\t" + start.getMonthValue());
		out.println("STARTDAY\t\t\t\t" + start.getDayOfMonth());
		out.println("STARTHOUR\t\t\t\t0");
		out.println("ENDYEAR\t\t\t\t" + end.getYear());
		out.println("ENDMONTH\t\t\t\t" + end.getMonthValue());
		out.println("ENDDAY\t\t\t\t\t" + end.getDayOfMonth());
		out.println("");
		
		//initial vs. output state section
		LocalDateTime date = initialState.dateTime;
		String initStateFile = String.format("state_%1$02d%2$02d%3$04d", date.getDayOfMonth(),
				date.getMonthValue(), date.getYear());
		// INIT_STATE repeats the file name that run writes, without the folder, since VIC runs
		// inside it.
		out.println("INIT_STATE\t\t\t\t" + initStateFile);
		out.println("STATENAME\t\t\t\tstate");
		// The output state is requested for the end date, which is the name getEndState later
		// opens.
		out.println("STATEYEAR\t\t\t\t" + end.getYear());
		out.println("STATEMONTH\t\t\t\t" + end.getMonthValue());
		out.println("STATEDAY\t\t\t\t" + end.getDayOfMonth());
		out.println("BINARY_STATE_FILE\t\tFALSE");
		out.println("");
		
		//Cell files
		if (forcingFolder != null) {
			out.println("FORCING1\t\t\t\t" + forcingFolder + "/cell_");
		} else {
			//The folder where we've most probably written the files
			out.println("FORCING1\t\t\t\tForcing/cell_");
		}
		out.println("RESULT_DIR\t\t\t\tOutput/");
		out.println("RIVER_NET_FILE\t\t\tParameters/river_net.dat");
		out.println("OVERLAND_NET_FILE\t\tParameters/overland_net.dat");
		out.println("GRID_LIST_FILE\t\t\tParameters/cell_list.dat");
		
		out.close();
	}
	
	/**
	 * Copies a file or directory tree recursively, replacing files that already exist; mkdir
	 * creates only one level, which works because each parent is made before its children.
	 */
	private static void copyFolder(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists()) target.mkdir();
			for (String file: source.list()) {
				File srcFile = new File(source, file);
			    File destFile = new File(target, file);
			    copyFolder(srcFile, destFile);
			}
		} else Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

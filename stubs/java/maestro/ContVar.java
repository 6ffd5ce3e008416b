// Stand-in for the maestro library's ContVar (a continuous optimisation variable), with only the
// members that the vic library calls.
package maestro;

public class ContVar {
	
	private final String name;
	private final double min, max;
	
	public ContVar(String name, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
	}
}

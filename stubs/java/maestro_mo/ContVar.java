// Stand-in for the maestro_mo library's ContVar (a continuous optimisation variable), with only
// the members that the vic library calls.
package maestro_mo;

public class ContVar {
	
	private final String name;
	private final double min, max;
	
	public ContVar(String name, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
	}
	
	public String getName() {
		return name;
	}
}

// Stand-in for the maestro_mo library's ContVar (a continuous optimisation variable), with only
// the members that the vic library calls.
package maestro_mo;

public class ContVar {
	
	private final String name;
	
	public ContVar(String name, double min, double max) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}

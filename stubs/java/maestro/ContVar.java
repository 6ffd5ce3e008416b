// Stand-in for the maestro library's ContVar (a continuous optimisation variable), which the vic
// library only constructs.
package maestro;

public class ContVar {
	
	public ContVar(String name, double min, double max) {
	}
}

// Stand-in for the utilities library's ContSeries: a series of values whose mean, when weighted,
// is the weighted mean. Only the members that the vic library calls.
package utilities.stat;

public class ContSeries {
	
	private final boolean weighted;
	private double sum, weights;
	
	public ContSeries(boolean weighted) {
		this.weighted = weighted;
	}
	
	public void addValue(double value, double weight) {
		double w = weighted ? weight : 1;
		sum += value*w;
		weights += w;
	}
	
	public double getMean() {
		return sum/weights;
	}
}

// Stand-in for the utilities library's Point2D, with only the members that the vic library uses.
package utilities.geom;

public class Point2D {
	
	public double x, y;
	
	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

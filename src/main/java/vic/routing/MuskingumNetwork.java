package vic.routing;

import java.util.ArrayList;

/**
 * A river network of Muskingum routing elements. Each element drains into one downstream element,
 * or into none for the outlet, so the network is a tree.
 */
public class MuskingumNetwork {
	
	/**
	 * One routing element: travel time k in hours and weight x from 0 to 0.5.
	 */
	static class Element {
		final String id, downstreamId;
		final double k, x;
		
		Element(String id, String downstreamId, double k, double x) {
			this.id = id;
			this.downstreamId = downstreamId;
			this.k = k;
			this.x = x;
		}
	}
	
	final ArrayList<Element> elements = new ArrayList<Element>();
	
	/**
	 * downstreamId is null for the outlet.
	 */
	public void addElement(String id, String downstreamId, double k, double x) {
		elements.add(new Element(id, downstreamId, k, x));
	}
	
	public ArrayList<String> getElementIds() {
		ArrayList<String> ids = new ArrayList<String>(elements.size());
		for (Element element: elements) ids.add(element.id);
		return ids;
	}
	
	/**
	 * The elements that drain into the element with this id.
	 */
	ArrayList<Element> getUpstream(String id) {
		ArrayList<Element> upstream = new ArrayList<Element>();
		for (Element element: elements) if (id.equals(element.downstreamId)) upstream.add(element);
		return upstream;
	}
	
	/**
	 * Every element after all the elements upstream of it, whatever order they were added in.
	 */
	ArrayList<Element> getUpstreamFirst() {
		ArrayList<Element> order = new ArrayList<Element>(elements.size());
		for (Element element: elements) if (element.downstreamId == null) addUpstreamFirst(element, order);
		return order;
	}
	
	private void addUpstreamFirst(Element element, ArrayList<Element> order) {
		for (Element upstream: getUpstream(element.id)) addUpstreamFirst(upstream, order);
		order.add(element);
	}
}

/*
 * Stand-in for the Facebook SDK's Graph response: just the graph object, null when there is no
 * answer (no account, or the session is not opened).
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}

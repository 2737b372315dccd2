/*
 * Display side of the router topology. TopologyBuilder calls showGatewayRouter and
 * showChildRouters for more than five routers and showTopology otherwise.
 */
package com.dalratra.dalratra.topology;

import com.dalratra.dalratra.model.response.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface TopologyViewController {
    void showChildRouters(List<Router> routers);

    void showGatewayRouter(int updateTimes, Router router);

    void showTopology(int updateTimes, ArrayList<String> snList, int[] linkToGateway, ArrayList<Router> routers, Map<String, int[]> sensitivitiesBySn);
}

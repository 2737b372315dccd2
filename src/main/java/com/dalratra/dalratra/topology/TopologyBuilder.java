/*
 * Turns a list of routers into a matrix of signal strengths and a link status per router, then
 * passes the result to a TopologyViewController. applyRouters runs loadRouters, buildLinkMatrix
 * and propagateLinks in that order, and each step reads the lists the step before filled. Position
 * i in mSnArray, mTopologyDevices and mTopologyDevicesByLevel names the same router, with the
 * gateway at 0. onRoutersChanged rebuilds and then picks the large or small display, which read
 * the state left by the last rebuild.
 */
package com.dalratra.dalratra.topology;

import com.dalratra.dalratra.model.response.NeighborNode;
import com.dalratra.dalratra.model.response.Router;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class TopologyBuilder {
    /**
     * Result of propagateLinks, indexed like mSnArray. The gateway entry holds its own diagonal
     * cell. Every other entry ends as 1 when reached over strong links, -1 when online but
     * unreached, or Integer.MIN_VALUE when offline. It stays null until the first non-empty
     * update.
     */
    private int[] linkToGateway;
    private final TopologyViewController mRouterHomeTopologyViewController;
    /**
     * The arrays stored here are the matrix rows themselves, so cells propagateLinks later sets to
     * Integer.MIN_VALUE change here too. For a repeated serial number the later row wins.
     */
    private final HashMap<String, int[]> mSensitivitiesBySn = new HashMap<>();
    /**
     * indexOf on this list turns a serial number into a matrix index, so a repeated serial number
     * always resolves to its first position.
     */
    private ArrayList<String> mSnArray = new ArrayList<>();
    private ArrayList<Router> mTopologyDevices = new ArrayList<>();
    /**
     * Holds the same routers in the same order as mTopologyDevices; the matrix and link code index
     * into this one.
     */
    private List<Router> mTopologyDevicesByLevel = new ArrayList();
    /**
     * Counts non-empty updates and goes to the controller with each display call.
     */
    private int mUpdateTimes;

    public TopologyBuilder(TopologyViewController topologyViewController) {
        Intrinsics.checkNotNullParameter(topologyViewController, "mRouterHomeTopologyViewController");
        this.mRouterHomeTopologyViewController = topologyViewController;
    }

    /**
     * Does nothing, and keeps the previous linkToGateway, when the matrix is null or no routers
     * are loaded. Cells toward offline routers are also set to Integer.MIN_VALUE in the matrix.
     */
    private final void propagateLinks(int[][] matrix) {
        if (this.mTopologyDevicesByLevel != null && matrix != null) {
            List<Router> devices = this.mTopologyDevicesByLevel;
            Intrinsics.checkNotNull(devices);
            if (!(devices.size() == 0)) {
                int length = matrix.length;
                LinkedList queue = new LinkedList();
                List<Router> gatewaySource = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(gatewaySource);
                queue.offer(gatewaySource.get(0));
                int[] visited = new int[length];
                visited[0] = 1;
                this.linkToGateway = new int[length];
                int index = 0;
                if (length > 0) {
                    int column = 0;
                    while (true) {
                        int nextColumn = column + 1;
                        int[] links = this.linkToGateway;
                        Intrinsics.checkNotNull(links);
                        // Starts from the gateway's row, so direct neighbors briefly hold their
                        // raw signal until the walk and the final pass replace each non-gateway
                        // entry.
                        links[column] = matrix[0][column];
                        if (nextColumn >= length) {
                            break;
                        }
                        column = nextColumn;
                    }
                }
                // Breadth-first walk from the gateway over links with a signal of at least -65
                while (!queue.isEmpty()) {
                    Router router = (Router) queue.poll();
                    if (router != null) {
                        ArrayList<String> snArray = this.mSnArray;
                        Intrinsics.checkNotNull(snArray);
                        // A null serial number becomes "" as in loadRouters, so the lookup finds
                        // the row the router was stored under.
                        int row = snArray.indexOf(router.getSn() == null ? "" : router.getSn());
                        int lastColumn = matrix[row].length - 1;
                        if (lastColumn >= 0) {
                            int column = 0;
                            while (true) {
                                int nextColumn = column + 1;
                                // The gateway is popped first, with every other column still
                                // unvisited, so each offline router is marked on that first pass.
                                if (visited[column] == 0) {
                                    List<Router> candidates = this.mTopologyDevicesByLevel;
                                    Router candidate = candidates == null ? null : candidates.get(column);
                                    Intrinsics.checkNotNull(candidate);
                                    if (candidate.isOnline()) {
                                        // The popped router's own row is used, so a router can be
                                        // reached through a relay. Example: gateway to A at -50, A
                                        // to B at -60, gateway to B at -80. Popping the gateway
                                        // marks A with 1 and skips B, then popping A marks B with
                                        // 1.
                                        if (matrix[row][column] >= -65) {
                                            int[] links = this.linkToGateway;
                                            Intrinsics.checkNotNull(links);
                                            links[column] = 1;
                                            List<Router> queued = this.mTopologyDevicesByLevel;
                                            Intrinsics.checkNotNull(queued);
                                            queue.offer(queued.get(column));
                                            visited[column] = 1;
                                        }
                                    } else {
                                        int[] links = this.linkToGateway;
                                        Intrinsics.checkNotNull(links);
                                        // Offline routers are never enqueued, so nothing is
                                        // reached through them.
                                        links[column] = Integer.MIN_VALUE;
                                        matrix[column][row] = Integer.MIN_VALUE;
                                        matrix[row][column] = Integer.MIN_VALUE;
                                    }
                                }
                                if (nextColumn > lastColumn) {
                                    break;
                                }
                                column = nextColumn;
                            }
                        }
                    }
                }
                // Online routers the walk did not reach are marked with -1
                int lastIndex = length - 1;
                if (lastIndex >= 0) {
                    while (true) {
                        int nextIndex = index + 1;
                        // This catches online routers whose links are all weaker than -65, even a
                        // direct gateway neighbor whose raw signal was copied in earlier. Offline
                        // entries keep Integer.MIN_VALUE.
                        if (visited[index] == 0) {
                            visited[index] = 1;
                            List<Router> remaining = this.mTopologyDevicesByLevel;
                            Intrinsics.checkNotNull(remaining);
                            if (remaining.size() > index) {
                                List<Router> unreached = this.mTopologyDevicesByLevel;
                                Intrinsics.checkNotNull(unreached);
                                if (unreached.get(index).isOnline()) {
                                    int[] links = this.linkToGateway;
                                    Intrinsics.checkNotNull(links);
                                    links[index] = -1;
                                }
                            }
                        }
                        if (nextIndex > lastIndex) {
                            return;
                        }
                        index = nextIndex;
                    }
                }
            }
        }
    }

    /**
     * Builds a square matrix holding the strongest signal between each pair of online routers,
     * with 0 on the diagonal of online routers, and returns null when no routers are loaded. It
     * also rebuilds mSensitivitiesBySn from the rows.
     */
    private final int[][] buildLinkMatrix() {
        List<Router> devices = this.mTopologyDevicesByLevel;
        if (devices != null) {
            Intrinsics.checkNotNull(devices);
            if (!(devices.size() == 0)) {
                List<Router> sizeSource = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(sizeSource);
                int size = sizeSource.size();
                int[][] matrix = new int[size][];
                int index = 0;
                for (int row = 0; row < size; row++) {
                    matrix[row] = new int[size];
                }
                boolean hasNeighbors = false;
                if (size > 0) {
                    int row = 0;
                    while (true) {
                        int nextRow = row + 1;
                        if (size > 0) {
                            int column = 0;
                            while (true) {
                                int nextColumn = column + 1;
                                matrix[row][column] = Integer.MIN_VALUE;
                                if (nextColumn >= size) {
                                    break;
                                }
                                column = nextColumn;
                            }
                        }
                        if (nextRow >= size) {
                            break;
                        }
                        row = nextRow;
                    }
                }
                List<Router> gatewayList = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(gatewayList);
                List<NeighborNode> neighbors = gatewayList.get(0).getNeighbors();
                if (neighbors != null) {
                    List<Router> gatewayCheck = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(gatewayCheck);
                    List<NeighborNode> gatewayNeighbors = gatewayCheck.get(0).getNeighbors();
                    Intrinsics.checkNotNull(gatewayNeighbors);
                    // A missing or empty neighbor list on the gateway leaves every cell except
                    // [0][0] without a link.
                    if (!gatewayNeighbors.isEmpty()) {
                        hasNeighbors = true;
                    }
                }
                if (hasNeighbors) {
                    List<Router> rowSource = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(rowSource);
                    int lastRow = rowSource.size() - 1;
                    if (lastRow >= 0) {
                        int row = 0;
                        while (true) {
                            int nextRow = row + 1;
                            List<Router> routers = this.mTopologyDevicesByLevel;
                            Intrinsics.checkNotNull(routers);
                            Router router = routers.get(row);
                            if (router.isOnline()) {
                                List<NeighborNode> routerNeighbors = router.getNeighbors();
                                if (routerNeighbors != null && !routerNeighbors.isEmpty()) {
                                    // Keep the strongest signal seen between two online routers
                                    for (NeighborNode node : routerNeighbors) {
                                        ArrayList<String> snArray = this.mSnArray;
                                        Intrinsics.checkNotNull(snArray);
                                        // A neighbor whose serial number is not among the loaded
                                        // routers gives -1 and is skipped.
                                        int column = snArray.indexOf(node.getSn());
                                        if (column != -1 && node.getRssi() > matrix[row][column]) {
                                            List<Router> targets = this.mTopologyDevicesByLevel;
                                            Intrinsics.checkNotNull(targets);
                                            if (targets.get(column).isOnline()) {
                                                // Example: if A reports B at -70 and B reports A at
                                                // -60, both cells end at -60, since -60 is greater
                                                // than -70.
                                                matrix[row][column] = node.getRssi();
                                                matrix[column][row] = node.getRssi();
                                            }
                                        }
                                    }
                                }
                                // Set after the neighbor loop, so a value a router reports for
                                // itself is replaced with 0.
                                matrix[row][row] = 0;
                            } else {
                                List<Router> columnSource = this.mTopologyDevicesByLevel;
                                Intrinsics.checkNotNull(columnSource);
                                int lastColumn = columnSource.size() - 1;
                                if (lastColumn >= 0) {
                                    int column = 0;
                                    while (true) {
                                        int nextColumn = column + 1;
                                        // Offline rows are reset here. Their columns also stay
                                        // empty, because online rows only write toward online
                                        // targets.
                                        matrix[row][column] = Integer.MIN_VALUE;
                                        if (nextColumn > lastColumn) {
                                            break;
                                        }
                                        column = nextColumn;
                                    }
                                }
                            }
                            if (nextRow > lastRow) {
                                break;
                            }
                            row = nextRow;
                        }
                    }
                } else {
                    // Without gateway neighbors every other router is treated as offline
                    List<Router> statusList = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(statusList);
                    int count = statusList.size();
                    if (1 < count) {
                        int position = 1;
                        while (true) {
                            int nextPosition = position + 1;
                            List<Router> offlineList = this.mTopologyDevicesByLevel;
                            Intrinsics.checkNotNull(offlineList);
                            // Writes the status into the Router objects themselves, which the
                            // caller's list holds as well.
                            offlineList.get(position).setStatus("offline");
                            if (nextPosition >= count) {
                                break;
                            }
                            position = nextPosition;
                        }
                    }
                    List<Router> gatewayState = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(gatewayState);
                    if (gatewayState.get(0).isOnline()) {
                        matrix[0][0] = 0;
                    } else {
                        matrix[0][0] = Integer.MIN_VALUE;
                    }
                }
                ArrayList<String> snArray = this.mSnArray;
                if (snArray != null) {
                    Intrinsics.checkNotNull(snArray);
                    if (snArray.size() > 0) {
                        // The map is cleared and refilled only when serial numbers exist; entries
                        // point at this call's rows.
                        this.mSensitivitiesBySn.clear();
                        ArrayList<String> snList = this.mSnArray;
                        Intrinsics.checkNotNull(snList);
                        int lastIndex = snList.size() - 1;
                        if (lastIndex >= 0) {
                            while (true) {
                                int nextIndex = index + 1;
                                HashMap<String, int[]> sensitivities = this.mSensitivitiesBySn;
                                ArrayList<String> keys = this.mSnArray;
                                Intrinsics.checkNotNull(keys);
                                String sn = keys.get(index);
                                Intrinsics.checkNotNullExpressionValue(sn, "mSnArray!![index]");
                                sensitivities.put(sn, matrix[index]);
                                if (nextIndex > lastIndex) {
                                    break;
                                }
                                index = nextIndex;
                            }
                        }
                    }
                }
                return matrix;
            }
        }
        return null;
    }

    /**
     * Clears and refills the three parallel lists, appending each router and inserting a gateway
     * at index 0. If several routers report as gateway, the last one seen ends up first.
     */
    private final void loadRouters(List<Router> list) {
        if (this.mSnArray == null) {
            this.mSnArray = new ArrayList<>();
        }
        ArrayList<String> snArray = this.mSnArray;
        Intrinsics.checkNotNull(snArray);
        snArray.clear();
        if (this.mTopologyDevices == null) {
            this.mTopologyDevices = new ArrayList<>();
        }
        ArrayList<Router> devices = this.mTopologyDevices;
        Intrinsics.checkNotNull(devices);
        devices.clear();
        if (this.mTopologyDevicesByLevel == null) {
            this.mTopologyDevicesByLevel = new ArrayList();
        }
        List<Router> byLevel = this.mTopologyDevicesByLevel;
        Intrinsics.checkNotNull(byLevel);
        byLevel.clear();
        // The gateway always goes first
        for (Router router : list) {
            if (router.isGwRouter()) {
                ArrayList<String> sns = this.mSnArray;
                Intrinsics.checkNotNull(sns);
                String sn = router.getSn();
                if (sn == null) {
                    sn = "";
                }
                sns.add(0, sn);
                ArrayList<Router> routers = this.mTopologyDevices;
                Intrinsics.checkNotNull(routers);
                routers.add(0, router);
                List<Router> levels = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(levels);
                levels.add(0, router);
            } else {
                ArrayList<String> sns = this.mSnArray;
                Intrinsics.checkNotNull(sns);
                String sn = router.getSn();
                if (sn == null) {
                    sn = "";
                }
                sns.add(sn);
                ArrayList<Router> routers = this.mTopologyDevices;
                Intrinsics.checkNotNull(routers);
                routers.add(router);
                List<Router> levels = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(levels);
                levels.add(router);
            }
        }
    }

    /**
     * Returns the internal array, null before the first non-empty update.
     */
    public final int[] getLinkToGateway() {
        return this.linkToGateway;
    }

    /**
     * Returns the internal list itself, not a copy, creating it empty if absent.
     */
    public final ArrayList<Router> getRouters() {
        if (this.mTopologyDevices == null) {
            this.mTopologyDevices = new ArrayList<>();
        }
        ArrayList<Router> devices = this.mTopologyDevices;
        Intrinsics.checkNotNull(devices);
        return devices;
    }

    public final List<Router> getSortedRouters() {
        if (this.mTopologyDevicesByLevel == null) {
            this.mTopologyDevicesByLevel = new ArrayList();
        }
        List<Router> byLevel = this.mTopologyDevicesByLevel;
        Intrinsics.checkNotNull(byLevel);
        return byLevel;
    }

    public final ArrayList<String> getSnList() {
        if (this.mSnArray == null) {
            this.mSnArray = new ArrayList<>();
        }
        ArrayList<String> snArray = this.mSnArray;
        Intrinsics.checkNotNull(snArray);
        return snArray;
    }

    /**
     * Ignores a null or empty list. Example: six routers lead to showLargeTopology and five to
     * showSmallTopology. mUpdateTimes rises before the rebuild, so the display gets the new count.
     */
    public final void onRoutersChanged(List<Router> list) {
        if (list != null) {
            if (!list.isEmpty()) {
                this.mUpdateTimes++;
                int size = list.size();
                applyRouters(list);
                if (size > 5) {
                    showLargeTopology();
                } else {
                    showSmallTopology();
                }
            }
        }
    }

    /**
     * Shows the gateway, copies each router's linkToGateway entry onto it through its
     * serial-number index, then passes the rest as children. With two or more routers it reads
     * linkToGateway as non-null, so applyRouters must have run first.
     */
    public final void showLargeTopology() {
        List<Router> byLevel = this.mTopologyDevicesByLevel;
        if (byLevel != null) {
            Intrinsics.checkNotNull(byLevel);
            if (!(byLevel.size() == 0)) {
                TopologyViewController topologyViewController = this.mRouterHomeTopologyViewController;
                int updateTimes = this.mUpdateTimes;
                List<Router> gatewayList = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(gatewayList);
                topologyViewController.showGatewayRouter(updateTimes, gatewayList.get(0));
                List<Router> sizeCheck = this.mTopologyDevicesByLevel;
                Intrinsics.checkNotNull(sizeCheck);
                if (sizeCheck.size() > 1) {
                    List<Router> routers = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(routers);
                    for (Router router : routers) {
                        ArrayList<String> snArray = this.mSnArray;
                        Intrinsics.checkNotNull(snArray);
                        int index = snArray.indexOf(router.getSn());
                        if (index >= 0) {
                            int[] links = this.linkToGateway;
                            Intrinsics.checkNotNull(links);
                            router.setLinkWithGateway(links[index]);
                        }
                    }
                    List<Router> children = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(children);
                    List<Router> childrenEnd = this.mTopologyDevicesByLevel;
                    Intrinsics.checkNotNull(childrenEnd);
                    // The children are a subList view of the internal list, not a copy.
                    topologyViewController.showChildRouters(children.subList(1, childrenEnd.size()));
                }
            }
        }
    }

    /**
     * Passes the internal lists, link array and signal map directly, and does nothing until
     * linkToGateway exists.
     */
    public final void showSmallTopology() {
        ArrayList<String> snArray = this.mSnArray;
        if (snArray != null && this.linkToGateway != null && this.mTopologyDevices != null) {
            TopologyViewController topologyViewController = this.mRouterHomeTopologyViewController;
            int updateTimes = this.mUpdateTimes;
            Intrinsics.checkNotNull(snArray);
            int[] links = this.linkToGateway;
            Intrinsics.checkNotNull(links);
            ArrayList<Router> devices = this.mTopologyDevices;
            Intrinsics.checkNotNull(devices);
            topologyViewController.showTopology(updateTimes, snArray, links, devices, this.mSensitivitiesBySn);
        }
    }

    /**
     * The order is required: buildLinkMatrix reads the lists loadRouters fills, and propagateLinks
     * needs both the matrix and those lists. This method does not update the display.
     */
    public final void applyRouters(List<Router> routerList) {
        Intrinsics.checkNotNullParameter(routerList, "routerList");
        loadRouters(routerList);
        propagateLinks(buildLinkMatrix());
    }
}

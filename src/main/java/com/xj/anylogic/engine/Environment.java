/*
 * Holds the agents of one owner and places them in a continuous plane, a GIS map or a discrete
 * grid. It builds link networks among them and lays them out by one of several rules. Agents are
 * stored as single entries or as whole replicated collections, which AgentCollection flattens into
 * one sequence by iteration order. Space must be set while no agents are present; addAgent then
 * gives each new agent a position. A StepTimeout started by enableSteps calls step every
 * stepDuration, and step runs onBeforeStep on all agents before onStep on any of them.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.CloseableIterator;
import com.xj.anylogic.engine.internal.support.Destroyable;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SegmentedList;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

public class Environment implements Destroyable, Serializable {
	private static final long serialVersionUID = 7254221147553231706L;
	/**
	 * Each group of constants starts again at 0, so a value means something only within its own
	 * group: SPACE_DISCRETE_2D, NETWORK_RANDOM and LAYOUT_RANDOM are all 1.
	 */
	public static final int TIME_CONTINUOUS = 0;
	public static final int TIME_DISCRETE = 1;
	public static final int SPACE_CONTINUOUS_2D = 0;
	public static final int SPACE_DISCRETE_2D = 1;
	public static final int NEIGHBORHOOD_MOORE = 0;
	public static final int NEIGHBORHOOD_EUCLIDEAN = 1;
	public static final int NETWORK_USER_DEFINED = 0;
	public static final int NETWORK_RANDOM = 1;
	public static final int NETWORK_ALL_IN_RANGE = 2;
	public static final int NETWORK_RING_LATTICE = 3;
	public static final int NETWORK_SMALL_WORLD = 4;
	public static final int NETWORK_SCALE_FREE = 5;
	public static final int LAYOUT_USER_DEFINED = 0;
	public static final int LAYOUT_RANDOM = 1;
	public static final int LAYOUT_ARRANGED = 2;
	public static final int LAYOUT_RING = 3;
	public static final int LAYOUT_SPRING_MASS = 4;
	/**
	 * The owner is transient, so after deserialization it stays null until restoreOwner supplies
	 * it; every random draw and every error report goes through it.
	 */
	transient ActiveObject owner;
	/**
	 * Replicated agents show up here as their collection, added once, rather than as separate
	 * entries.
	 */
	AgentCollection agents = new AgentCollection();
	/**
	 * 0 means steps are disabled and 1 means enabled; areStepsEnabled and toString read only this
	 * flag.
	 */
	private int stepsState = 0;
	private StepTimeout stepTimeout;
	double stepDuration = 1.0D;
	int spaceType = SPACE_CONTINUOUS_2D;
	AbstractShapeGISMap gisMap = null;
	/**
	 * In continuous space these are the area's extent; setSpaceDiscrete stores one cell's width
	 * and height here instead.
	 */
	double width = 500.0D;
	double height = 500.0D;
	/**
	 * Grid indexed as [row][column], holding the agent in each cell or null; it is allocated only
	 * by setSpaceDiscrete.
	 */
	Agent[][] cells;
	int cellWrapping = 1;
	private int networkType = NETWORK_USER_DEFINED;
	private double connectionsPerAgent = 2.0D;
	private double connectionRange = 50.0D;
	private int scaleFreeM = 10;
	private double neighborLinkProbability = 0.95D;
	private int layoutType = LAYOUT_USER_DEFINED;

	public Environment(ActiveObject owner) {
		this.owner = owner;
	}

	public void onDestroy() {
		if (stepTimeout != null) {
			stepTimeout.onDestroy();
		}
	}

	/**
	 * A replicated agent registers its collection only if that collection is not listed yet, so
	 * several copies leave one entry. The agent then gets a starting position that depends on the
	 * space type. In the plane x and y are drawn uniformly up to width and height; on a GIS map
	 * they fall in -180..180 and -70..70. In the grid it takes a random free cell, and owner.error
	 * is called when none is free.
	 */
	final void addAgent(Agent agent) {
		if (agent.isReplicated()) {
			ActiveObjectCollection replCollection = agent.getReplicatedCollection();
			if (!agents.containsElement(replCollection)) {
				agents.addElement(replCollection);
			}
		} else {
			agents.addElement(agent);
		}
		if (spaceType == SPACE_CONTINUOUS_2D) {
			if (gisMap == null) {
				agent.x = owner.uniform(width);

				agent.y = owner.uniform(height);
			} else {
				agent.x = owner.uniform(-180.0D, 180.0D);
				agent.y = owner.uniform(-70.0D, 70.0D);
			}
		}
		if (spaceType == SPACE_DISCRETE_2D) {
			int[] freeCell = findRandomEmptyCell();
			if (freeCell == null) {
				owner.error(Messages.NO_EMPTY_CELL);
			}
			agent.row = freeCell[0];
			agent.column = freeCell[1];
			cells[agent.row][agent.column] = agent;
		}
	}

	/**
	 * The grid cell is cleared before the agent leaves the list, and a replicated collection is
	 * dropped only once it has become empty.
	 */
	final void removeAgent(Agent agent) {
		if (spaceType == SPACE_DISCRETE_2D) {
			cells[agent.row][agent.column] = null;
		}
		if (agent.isReplicated()) {
			ActiveObjectCollection replCollection = agent.getReplicatedCollection();
			if (replCollection.isEmpty()) {
				agents.removeElement(replCollection);
			}
		} else {
			agents.removeElement(agent);
		}
	}

	public AgentCollection getAgentCollection() {
		return agents;
	}

	public int size() {
		return agents.size();
	}

	/**
	 * Returns null on an empty environment; otherwise it asks the owner for a discrete uniform
	 * index bounded by size-1 and resolves that index through AgentCollection.get.
	 */
	public Agent getRandomAgent() {
		if (agents.isEmpty()) {
			return null;
		}
		int index = owner.uniform_discr(agents.size() - 1);

		return agents.get(index);
	}

	/**
	 * Destroying the timeout stops further step events, while the StepTimeout object is kept for
	 * reuse by a later enableSteps.
	 */
	public void disableSteps() {
		stepsState = 0;
		if (stepTimeout != null) {
			stepTimeout.onDestroy();
		}
	}

	/**
	 * The first call creates the timeout and later calls reset the existing one, so repeated calls
	 * do not add step events. restart(0.0) starts it, and each firing then reschedules itself by
	 * stepDuration.
	 */
	public void enableSteps(double interval) {
		stepsState = 1;
		stepDuration = interval;
		if (stepTimeout == null) {
			stepTimeout = new StepTimeout();
		} else {
			stepTimeout.reset();
		}
		stepTimeout.restart(0.0D);
	}

	public boolean areStepsEnabled() {
		if (stepsState == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Hook run before any agent's onBeforeStep; it is empty here and subclasses may override it.
	 */
	public void onBeforeStep() {
	}

	/**
	 * Hook run after every agent's onStep; it is empty here.
	 */
	public void onAfterStep() {
	}

	public int getSpaceType() {
		return spaceType;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Negative sizes throw, while zero passes the check, and an agent-present check runs first.
	 * The GIS map is cleared, so later agents get planar coordinates.
	 */
	public void setSpaceContinuous(double width, double height) {
		checkNoAgents();
		if ((width < 0.0D) || (height < 0.0D)) {
			throw new RuntimeException(Messages.NEGATIVE_SPACE_SIZE);
		}
		spaceType = SPACE_CONTINUOUS_2D;
		this.width = width;
		this.height = height;
		gisMap = null;
	}

	/**
	 * Sets width and height to 360 and 180 and puts the layout back to user-defined, because
	 * applyLayout rejects GIS space.
	 */
	public void setSpaceContinuous(AbstractShapeGISMap gisMap) {
		if (gisMap == null) {
			throw new IllegalArgumentException(Messages.NULL_GIS_MAP);
		}
		checkNoAgents();
		spaceType = SPACE_CONTINUOUS_2D;
		width = 360.0D;
		height = 180.0D;
		this.gisMap = gisMap;
		layoutType = LAYOUT_USER_DEFINED;
	}

	public AbstractShapeGISMap getGISMap() {
		return gisMap;
	}

	/**
	 * width and height take the cell size, not the whole grid's size. The grid is rebuilt empty
	 * with rows by cols cells, so previous cell contents are lost.
	 */
	public void setSpaceDiscrete(double cellWidth, double cellHeight, int rows, int cols, int wrapping) {
		checkNoAgents();
		if ((cellWidth < 0.0D) || (cellHeight < 0.0D)) {
			throw new RuntimeException(Messages.NEGATIVE_DISCRETE_SPACE_SIZE);
		}
		if ((rows < 0) || (cols < 0)) {
			throw new RuntimeException(Messages.NEGATIVE_CELL_COUNT);
		}
		spaceType = SPACE_DISCRETE_2D;
		width = cellWidth;
		height = cellHeight;
		cells = new Agent[rows][cols];
		cellWrapping = wrapping;
		gisMap = null;
	}

	public int getRows() {
		checkSpaceType(SPACE_DISCRETE_2D);
		return cells.length;
	}

	public int getColumns() {
		checkSpaceType(SPACE_DISCRETE_2D);
		return cells[0].length;
	}

	/**
	 * Scans in row-major order from a random start, wrapping to column 0 and then to the next row.
	 * For example, on a 2x3 grid the cell after (1,2) is (0,0), since the column wraps to 0 and
	 * the row becomes (1+1)%2. The loop runs cellsNumber+1 times, which covers every cell before
	 * it returns null on a full grid.
	 */
	public int[] findRandomEmptyCell() {
		checkSpaceType(SPACE_DISCRETE_2D);
		int rows = cells.length;
		int cols = cells[0].length;
		int cellsNumber = rows * cols;
		int startingRow = owner.uniform_discr(rows - 1);

		int startingColumn = owner.uniform_discr(cols - 1);
		int row = startingRow;
		int column = startingColumn;
		for (int i = 0; i <= cellsNumber; i++) {
			if (cells[row][column] == null) {
				return new int[] { row, column };
			}
			column = (column + 1) % cols;
			if (column == 0) {
				row = (row + 1) % rows;
			}
		}
		return null;
	}

	public Agent getAgentAtCell(int row, int column) {
		checkSpaceType(SPACE_DISCRETE_2D);
		return cells[row][column];
	}

	/**
	 * Each agent gets onReceive with a null sender, in the collection's iteration order.
	 */
	public void deliverToAll(Object message) {
		for (Agent agent : agents) {
			agent.onReceive(message, null);
		}
	}

	public void deliverToRandom(Object message) {
		Agent agent = getRandomAgent();
		if (agent != null) {
			agent.onReceive(message, null);
		}
	}

	/**
	 * Objects that are not ActiveObject are ignored. The StepTimeout gets the new owner too, so
	 * restored step events run under it.
	 */
	public void restoreOwner(Object owner) {
		if ((owner instanceof ActiveObject)) {
			this.owner = ((ActiveObject) owner);
			if (stepTimeout != null) {
				stepTimeout.restoreOwner(this.owner);
			}
		}
	}

	/**
	 * Sets agent.environment back to this instance on every deserialized agent so each one points
	 * at this Environment.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (Agent agent : agents) {
			agent.environment = this;
		}
	}

	public void setNetworkUserDefined() {
		networkType = NETWORK_USER_DEFINED;
	}

	public void setNetworkRandom(double connectionsPerAgent) {
		if (connectionsPerAgent < 0.0D) {
			throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
		}
		networkType = NETWORK_RANDOM;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	/**
	 * Only the range is validated before the space-type check. The network itself is built later
	 * by applyNetwork.
	 */
	public void setNetworkAllInRange(double connectionRange) {
		if (connectionRange < 0.0D) {
			throw new RuntimeException(Messages.NEGATIVE_CONNECTION_RANGE);
		}
		checkSpaceType(SPACE_CONTINUOUS_2D);
		networkType = NETWORK_ALL_IN_RANGE;
		this.connectionRange = connectionRange;
	}

	public void setNetworkRingLattice(int connectionsPerAgent) {
		if (connectionsPerAgent < 0) {
			throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
		}
		networkType = NETWORK_RING_LATTICE;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	/**
	 * Only negative probabilities are rejected, so values above 1 pass the check.
	 */
	public void setNetworkSmallWorld(int connectionsPerAgent, double linkProbability) {
		if (connectionsPerAgent < 0) {
			throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
		}
		if (linkProbability < 0.0D) {
			throw new RuntimeException(Messages.NEGATIVE_LINK_PROBABILITY);
		}
		networkType = NETWORK_SMALL_WORLD;
		this.connectionsPerAgent = connectionsPerAgent;
		neighborLinkProbability = linkProbability;
	}

	public void setNetworkScaleFree(int m) {
		if (m < 0) {
			throw new RuntimeException(Messages.NEGATIVE_SCALE_FREE_M);
		}
		networkType = NETWORK_SCALE_FREE;
		scaleFreeM = m;
	}

	public int getNetworkType() {
		return networkType;
	}

	public double getConnectionsPerAgent() {
		return connectionsPerAgent;
	}

	public double getConnectionRange() {
		return connectionRange;
	}

	public double getNeighborLinkProbability() {
		return neighborLinkProbability;
	}

	public int getScaleFreeM() {
		return scaleFreeM;
	}

	/**
	 * Does nothing for the user-defined network. For every other type it first disconnects all
	 * agents, which replaces any existing links with the generated ones.
	 */
	public void applyNetwork() {
		if (networkType == NETWORK_USER_DEFINED) {
			return;
		}
		for (Agent agent : agents) {
			agent.disconnectFromAll();
		}
		int n = size();

		owner.beforeStructureChange();
		switch (networkType) {
		case NETWORK_RANDOM: {
			// Each unordered pair is tested once: agent2 runs over the agents before agent1. For
			// example, with n=11 and connectionsPerAgent=2, p is 0.2.
			double p = connectionsPerAgent / (n - 1);
			for (Agent agent1 : agents) {
				for (Agent agent2 : agents) {
					if (agent2 == agent1) {
						break;
					}
					if (owner.randomTrue(p)) {
						agent1.connectTo(agent2);
					}
				}
			}
			break;
		}
		// Every ordered pair closer than connectionRange is visited, so each close pair reaches
		// connectTo once from each side.
		case NETWORK_ALL_IN_RANGE:
			checkSpaceType(SPACE_CONTINUOUS_2D);
			for (Agent agent1 : agents) {
				for (Agent agent2 : agents) {
					if ((agent1 != agent2) && (agent1.distanceTo(agent2) < connectionRange)) {
						agent1.connectTo(agent2);
					}
				}
			}
			break;
		// m is half of connectionsPerAgent, cast to int first and then divided. Each agent at
		// index i1 links forward to the next m indices, and the second clause wraps past the end.
		// With n=6 and m=2, agent 4 links to agents 5 and 0.
		case NETWORK_RING_LATTICE:
			int i1 = 0;
			for (Agent agent1 : agents) {
				int m = (int) connectionsPerAgent / 2;
				int i2 = 0;

				for (Agent agent2 : agents) {
					if (((i1 < i2) && (i2 <= i1 + m)) || ((i1 + m >= n) && ((i2 <= (i1 + m) % n) || (i1 < i2)))) {
						agent1.connectTo(agent2);
					}
					i2++;
				}
				i1++;
			}
			break;
		// Uses the same ring condition as the lattice, but each lattice link is made only when
		// randomTrue(neighborLinkProbability) succeeds.
		case NETWORK_SMALL_WORLD:
			i1 = 0;
			for (Agent agent1 : agents) {
				int m = (int) connectionsPerAgent / 2;
				int i2 = 0;
				for (Agent agent2 : agents) {
					if (((((i1 < i2) && (i2 <= i1 + m)) || ((i1 + m >= n) && ((i2 <= (i1 + m) % n) || (i1 < i2))))
							&& (owner.randomTrue(neighborLinkProbability)))) {
						agent1.connectTo(agent2);
					}
					i2++;
				}
				i1++;
			}
			// The link probability left over from the lattice pass is spread across random long
			// links, each unordered pair tested once. For example, with n=20, connectionsPerAgent=4
			// and probability 0.95, p = 0.05*4/15, which is about 0.0133.
			double p = (1.0D - neighborLinkProbability) * connectionsPerAgent / (n - connectionsPerAgent - 1.0D);
			for (Agent agent1 : agents) {
				for (Agent agent2 : agents) {
					if (agent2 == agent1) {
						break;
					}
					if (owner.randomTrue(p)) {
						agent1.connectTo(agent2);
					}
				}
			}
			break;
		case NETWORK_SCALE_FREE:
			// Preferential attachment over iteration order. The first scaleFreeM agents start no
			// links here. Each later agent makes scaleFreeM draws among earlier agents it is not
			// yet linked to, choosing each with weight equal to that agent's connection count.
			// totalWeight accumulates two per link made, and chosenWeight removes the weight of
			// agents already chosen in this round, so the dice range shrinks.
			int totalWeight = 0;
			int i = 0;

			for (Agent agent1 : agents) {
				if (i >= scaleFreeM) {
					int linksMade = 0;
					int chosenWeight = 0;
					for (int j = 0; j < scaleFreeM; j++) {
						// Draws a point in the remaining weight. The scan below returns the first
						// unlinked earlier agent whose running weight sum reaches that point.
						double dice = owner.uniform(totalWeight - chosenWeight);

						int cumulativeWeight = 0;
						int j1 = 0;
						for (Agent agent2 : agents) {
							// Only agents earlier in iteration order than agent1 are candidates.
							if (j1 >= i) {
								break;
							}
							if (!agent1.isConnectedTo(agent2)) {
								cumulativeWeight += agent2.getConnectionsNumber();

								if (dice <= cumulativeWeight) {
									chosenWeight += agent2.getConnectionsNumber();
									agent1.connectTo(agent2);
									linksMade++;

									break;
								}
							}
							j1++;
						}
					}

					// Each new link adds one connection to each of its two ends, so the total
					// degree grows by two.
					totalWeight += linksMade * 2;
				}
				i++;
			}
			break;
		default:
			owner.error(Messages.UNKNOWN_NETWORK_TYPE);
		}
	}

	public void setLayoutType(int type) {
		layoutType = type;
	}

	public int getLayoutType() {
		return layoutType;
	}

	/**
	 * Continuous-space cases stop agents before moving them. The ring and spring-mass cases
	 * require continuous space.
	 */
	public void applyLayout() {
		if (gisMap != null) {
			owner.error(Messages.LAYOUT_NOT_FOR_GIS);
		}
		int n = size();

		// The ring and spring-mass layouts both centre on (radius, radius), which fits a circle
		// into the smaller side of the area.
		double radius = Math.min(width, height) / 2.0D;
		// The grid is emptied before random and arranged placement, so they start from free cells.
		if (spaceType == SPACE_DISCRETE_2D && (layoutType == LAYOUT_RANDOM || layoutType == LAYOUT_ARRANGED)) {
			for (int i = 0; i < cells.length; i++) {
				Agent[] row = cells[i];
				Arrays.fill(row, null);
			}
		}
		switch (layoutType) {
		case LAYOUT_USER_DEFINED:
			break;
		// In the grid each agent takes a random free cell, and the grid was cleared above, so
		// earlier placements do not block them.
		case LAYOUT_RANDOM:
			owner.beforeStructureChange();
			if (spaceType == SPACE_CONTINUOUS_2D) {
				for (Agent agent : agents) {
					agent.stop();
					agent.x = owner.uniform(width);
					agent.y = owner.uniform(height);
				}
			} else if (spaceType == SPACE_DISCRETE_2D) {
				for (Agent agent : agents) {
					int[] freeCell = findRandomEmptyCell();
					agent.row = freeCell[0];
					agent.column = freeCell[1];
					cells[agent.row][agent.column] = agent;
				}
			}
			break;
		case LAYOUT_ARRANGED:
			int i;
			if (spaceType == SPACE_CONTINUOUS_2D) {
				// Picks a rows by cols grid about as wide as the area and large enough for n. With
				// n=10 on a 500x500 area, rows=3 and cols=3 give 9; 4x3 and 3x4 both reach 12, and
				// the final test picks cols++, giving 3x4. Spacing is then 500/3 across and 250
				// down, so agent 5 lands at (166.7, 250).
				double aspectRatio = height / width;
				int rows = (int) Math.sqrt(n * aspectRatio);
				int cols = (int) Math.sqrt(n * (width / height));
				if (rows * cols < n) {
					if (((rows + 1) * cols < n) && (rows * (cols + 1) < n)) {
						rows++;
						cols++;
					} else if (((rows + 1) * cols >= n) && (rows * (cols + 1) < n)) {
						rows++;
					} else if ((((rows + 1) * cols >= n) || (rows * (cols + 1) < n)) && ((rows + 1) * cols < rows * (cols + 1))) {
						rows++;
					} else {
						cols++;
					}
				}
				// A single column or row gets spacing 0, so all agents share that coordinate.
				double xSpacing = cols != 1 ? width / (cols - 1) : 0.0D;

				double ySpacing = rows != 1 ? height / (rows - 1) : 0.0D;

				i = 0;
				for (Agent agent : agents) {
					agent.stop();
					agent.x = (i % cols * xSpacing);
					agent.y = (i / cols * ySpacing);
					i++;
				}
			} else if (spaceType == SPACE_DISCRETE_2D) {
				// Fills the grid in row-major order from cell (0,0), one agent per cell, using the
				// column count of row 0.
				i = 0;
				for (Agent agent: agents) {
					int cols = cells[0].length;

					agent.row = (i / cols);
					agent.column = (i % cols);
					cells[agent.row][agent.column] = agent;
					i++;
				}
			}
			break;
		// Agent i sits at angle 2*pi*i/n on the circle. With n=4 and radius 250, agent 1 lands at
		// (250, 500).
		case LAYOUT_RING:
			checkSpaceType(SPACE_CONTINUOUS_2D);
			i = 0;
			for (Agent agent : agents) {
				agent.stop();
				agent.x = (radius + radius * Math.cos(i * 2 * Math.PI / n));
				agent.y = (radius + radius * Math.sin(i * 2 * Math.PI / n));
				i++;
			}
			break;
		// Starts from the ring positions and runs ten rounds of damped force integration. Linked
		// agents attract or repel toward expectedLinkLength, any pair within repulsionDistance
		// repels, and velocities accumulate with damping b. The final positions are then rescaled
		// into the area.
		case LAYOUT_SPRING_MASS:
			checkSpaceType(SPACE_CONTINUOUS_2D);
			i = 0;
			for (Agent agent : agents) {
				agent.stop();
				agent.x = (radius + radius * Math.cos(i * 2 * Math.PI / n));
				agent.y = (radius + radius * Math.sin(i * 2 * Math.PI / n));
				i++;
			}
			double[] fX = new double[n];
			double[] fY = new double[n];
			double[] vX = new double[n];
			double[] vY = new double[n];
			// With radius 250, links settle toward 31.25 and repulsion acts within 15.625.
			double expectedLinkLength = radius / 8.0D;

			double repulsionDistance = radius / 16.0D;
			double k = 0.03D;
			double m = 0.08D;
			double b = 0.5D;

			double minX = Double.POSITIVE_INFINITY;

			double maxX = Double.NEGATIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;

			double maxY = Double.NEGATIVE_INFINITY;
			for (int time = 0; time < 10; time++) {
				int i1 = 0;
				for (Agent agent1 : agents) {
					fX[i1] = 0.0D;
					fY[i1] = 0.0D;
					if (agent1.getConnectionsNumber() > 0) {
						for (Agent agent2 : agent1.getConnections()) {
							double dx = agent1.x - agent2.x;
							double dy = agent1.y - agent2.y;
							double distance = agent1.distanceTo(agent2);
							// Positive when the link is shorter than expected, which pushes agent1
							// away from agent2. For example, at distance 41.25 and expected 31.25,
							// f is -0.3 and pulls agent1 toward agent2.
							double f = k * (expectedLinkLength - distance);
							fX[i1] += f * dx / distance;
							fY[i1] += f * dy / distance;
						}
					}
					i1++;
				}
				int i2 = 0;
				for (Agent agent1 : agents) {
					for (Agent agent2 : agents) {
						if (agent1 != agent2) {
							double dx = agent1.x - agent2.x;
							double dy = agent1.y - agent2.y;
							double distance = agent1.distanceTo(agent2);

							if (!(distance > repulsionDistance)) {
								// Squared distances below 1 are clamped to 1, which caps the
								// repulsion of near neighbours at m.
								double f = m / Math.max(1.0D, distance * distance);
								fX[i2] += f * dx / distance;
								fY[i2] += f * dy / distance;
							}
						}
					}
					i2++;
				}
				for (int i3 = 0; i3 < n; i3++) {
					// The force is added to the velocity, less b times that velocity, so half the
					// previous velocity is lost each round.
					vX[i3] += fX[i3] - b * vX[i3];
					vY[i3] += fY[i3] - b * vY[i3];
				}
				// The bounds are reset each round, so only the last round's positions decide the
				// rescaling.
				minX = Double.POSITIVE_INFINITY;

				maxX = Double.NEGATIVE_INFINITY;
				minY = Double.POSITIVE_INFINITY;

				maxY = Double.NEGATIVE_INFINITY;
				int i4 = 0;
				for (Agent agent : agents) {
					double nX = agent.x + vX[i4];
					double nY = agent.y + vY[i4];
					agent.x = nX;
					agent.y = nY;
					if (nX < minX) {
						minX = nX;
					}
					if (nX > maxX) {
						maxX = nX;
					}
					if (nY < minY) {
						minY = nY;
					}
					if (nY > maxY) {
						maxY = nY;
					}
					i4++;
				}
			}
			// Rescales the final bounding box so the minimum maps to 0 and the maximum maps to
			// width or height. A box of no extent, as with a single agent, maps to 0.
			double wK = maxX > minX ? width / (maxX - minX) : 0.0D;
			double hK = maxY > minY ? height / (maxY - minY) : 0.0D;
			for (Agent agent : agents) {
				agent.x = ((agent.x - minX) * wK);
				agent.y = ((agent.y - minY) * hK);
			}
			break;
		default:
			owner.error(Messages.UNKNOWN_LAYOUT_TYPE);
		}
	}

	/**
	 * Builds a multi-line summary. Rows, columns and wrapping appear only for grid space, and the
	 * layout line appears only without a GIS map.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(Messages.ENVIRONMENT_HEADER).append(ErrorReporter.lineSeparator);
		b.append(Messages.STEPS_LABEL).append(stepsState == 0 ? Messages.STEPS_DISABLED_TEXT : Messages.STEPS_ENABLED_TEXT).append(ErrorReporter.lineSeparator);
		b.append(Messages.SPACE_TYPE_LABEL).append(spaceTypeToString(spaceType));
		if (gisMap != null) {
			b.append(Messages.GIS_SUFFIX);
		}
		b.append(ErrorReporter.lineSeparator);
		b.append(Messages.WIDTH_LABEL).append(Utilities.format(width)).append(ErrorReporter.lineSeparator);
		b.append(Messages.HEIGHT_LABEL).append(Utilities.format(height)).append(ErrorReporter.lineSeparator);
		if (spaceType == SPACE_DISCRETE_2D) {
			b.append(Messages.ROWS_LABEL).append(Utilities.format(cells.length)).append(ErrorReporter.lineSeparator);
			b.append(Messages.COLUMNS_LABEL).append(Utilities.format(cells[0].length)).append(ErrorReporter.lineSeparator);

			b.append(Messages.CELL_WRAPPING_LABEL).append(cellWrapping == 1 ? Messages.CELL_WRAPPING_DEFAULT_TEXT : Messages.CELL_WRAPPING_OTHER_TEXT)
					.append(ErrorReporter.lineSeparator);
		}
		b.append(Messages.NETWORK_LABEL).append(networkDescription()).append(ErrorReporter.lineSeparator);
		if (gisMap == null) {
			b.append(Messages.LAYOUT_LABEL).append(layoutTypeToString(layoutType)).append(ErrorReporter.lineSeparator);
		}
		b.append(String.format(Messages.AGENT_COUNT_FORMAT, agents.size()));
		return b.toString();
	}

	public static String spaceTypeToString(int spaceType) {
		switch (spaceType) {
		case SPACE_CONTINUOUS_2D:
			return Messages.SPACE_CONTINUOUS_2D_TEXT;
		case SPACE_DISCRETE_2D:
			return Messages.SPACE_DISCRETE_2D_TEXT;
		}
		return Messages.UNKNOWN_SPACE_TEXT;
	}

	public static String layoutTypeToString(int layoutType) {
		switch (layoutType) {
		case LAYOUT_USER_DEFINED:
			return Messages.LAYOUT_USER_DEFINED_TEXT;
		case LAYOUT_RANDOM:
			return Messages.LAYOUT_RANDOM_TEXT;
		case LAYOUT_ARRANGED:
			return Messages.LAYOUT_ARRANGED_TEXT;
		case LAYOUT_RING:
			return Messages.LAYOUT_RING_TEXT;
		case LAYOUT_SPRING_MASS:
			return Messages.LAYOUT_SPRING_MASS_TEXT;
		}
		return Messages.UNKNOWN_LAYOUT_TEXT;
	}

	/**
	 * Space settings may change only while the environment is empty; otherwise the owner's error
	 * is raised.
	 */
	private void checkNoAgents() {
		if (agents.size() > 0) {
			owner.error(Messages.AGENTS_ALREADY_PRESENT);
		}
	}

	/**
	 * Reports through the owner, with the expected type formatted into the message.
	 */
	private void checkSpaceType(int type) {
		if (spaceType != type) {
			owner.error(String.format(Messages.WRONG_SPACE_TYPE_FORMAT, type));
		}
	}

	/**
	 * Both passes use snapshot iterators and close them in finally, so an exception from an agent
	 * still releases them. Every agent's onBeforeStep runs before any agent's onStep.
	 */
	void step() {
		onBeforeStep();
		CloseableIterator<Agent> i = agents.snapshotIterator();
		try {
			while (i.hasNext()) {
				i.next().onBeforeStep();
			}
		} finally {
			i.close();
		}
		i = agents.snapshotIterator();
		try {
			while (i.hasNext()) {
				i.next().onStep();
			}
		} finally {
			i.close();
		}
		onAfterStep();
	}

	/**
	 * Formats the current network type's parameters. The range text takes a GIS suffix when a map
	 * is set.
	 */
	private String networkDescription() {
		switch (networkType) {
		case NETWORK_USER_DEFINED:
			return Messages.NETWORK_USER_DEFINED_TEXT;
		case NETWORK_RANDOM:
			return String.format(Messages.NETWORK_RANDOM_FORMAT, Utilities.format(connectionsPerAgent));
		case NETWORK_ALL_IN_RANGE:
			return String.format(Messages.NETWORK_ALL_IN_RANGE_FORMAT, Utilities.format(connectionRange) + (gisMap != null ? Messages.GIS_DISTANCE_SUFFIX : ""));
		case NETWORK_RING_LATTICE:
			return String.format(Messages.NETWORK_RING_LATTICE_FORMAT, Utilities.format(connectionsPerAgent));
		case NETWORK_SMALL_WORLD:
			return String.format(Messages.NETWORK_SMALL_WORLD_FORMAT, Utilities.format(connectionsPerAgent), Utilities.format(neighborLinkProbability));
		case NETWORK_SCALE_FREE:
			return String.format(Messages.NETWORK_SCALE_FREE_FORMAT, Utilities.format(scaleFreeM));
		}
		return Messages.UNKNOWN_NETWORK_TEXT;
	}

	/**
	 * Flattens a list of mixed entries, each either an Agent or an ActiveObjectCollection of
	 * agents, into one sequence of agents. size and get walk the entries every time, so both take
	 * time linear in the number of entries.
	 */
	public static class AgentCollection extends AbstractCollection<Agent> implements Serializable {
		private static final long serialVersionUID = 1779211459350415826L;
		SegmentedList<Object> agentList = new SegmentedList<Object>(1);

		@Override
		public int size() {
			int n = 0;
			for (Object a : agentList) {
				if ((a instanceof Agent)) {
					n++;
				} else {
					ActiveObjectCollection collection = (ActiveObjectCollection) a;
					n += collection.size();
				}
			}
			return n;
		}

		@Override
		public Iterator<Agent> iterator() {
			return new AgentIterator();
		}

		private CloseableIterator<Agent> snapshotIterator() {
			return new SnapshotIterator();
		}

		/**
		 * Skips whole collections by their size. With entries [a, collection of 3, b], index 2
		 * maps to collection.get(1), and index 4 returns b. Out-of-range indices return null.
		 */
		public Agent get(int index) {
			int i = 0;
			for (Object a : agentList) {
				if ((a instanceof Agent)) {
					if (i == index) {
						return (Agent) a;
					}
					i++;
				} else {
					ActiveObjectCollection collection = (ActiveObjectCollection) a;
					int size = collection.size();
					if (i + size > index) {
						return (Agent) collection.get(index - i);
					}
					i += size;
				}
			}
			return null;
		}

		final void addElement(Object o) {
			agentList.add(o);
		}

		final boolean removeElement(Object o) {
			return agentList.remove(o);
		}

		final boolean containsElement(Object o) {
			return agentList.contains(o);
		}

		/**
		 * After each advance, either collectionIterator is a non-empty iterator over a collection,
		 * or listCursor sits just before a plain Agent or at the end. Empty collections are
		 * skipped entirely.
		 */
		private class AgentIterator implements Iterator<Agent> {
			ListIterator<?> listCursor;
			Iterator<? extends Agent> collectionIterator;

			AgentIterator() {
				resetList();
				advance();
			}

			public boolean hasNext() {
				prepare();
				if (collectionIterator != null) {
					return true;
				}
				return listCursor.hasNext();
			}

			/**
			 * Takes the same steps as next.
			 */
			private Agent nextAgent() {
				prepare();
				Agent next;
				if (collectionIterator != null) {
					next = collectionIterator.next();
				} else {
					next = (Agent) listCursor.next();
				}
				advance();
				return next;
			}

			/**
			 * Removal is rejected; agents leave only through removeElement.
			 */
			public void remove() {
				throw new RuntimeException(Messages.REMOVE_NOT_SUPPORTED);
			}

			/**
			 * After reading a plain Agent the cursor steps back with previous, so the next call to
			 * next reads it again.
			 */
			protected final void advance() {
				if (collectionIterator != null) {
					if (collectionIterator.hasNext()) {
						return;
					}
					closeCollection();
				}
				while (listCursor.hasNext()) {
					Object next;
					if ((next = listCursor.next()) instanceof Agent) {
						listCursor.previous();
						return;
					}
					openCollection((ActiveObjectCollection) next);
					if (collectionIterator.hasNext()) {
						return;
					}
					closeCollection();
				}
			}

			/**
			 * Does nothing in the plain iterator; the snapshot subclass uses it to re-check a
			 * collection before each read.
			 */
			protected void prepare() {
			}

			protected void resetList() {
				listCursor = agentList.listIterator();
			}

			protected void openCollection(ActiveObjectCollection<? extends Agent> collection) {
				collectionIterator = collection.iterator();
			}

			protected void closeCollection() {
				collectionIterator = null;
			}

			public Agent next() {
				prepare();
				Agent agent;
				if (collectionIterator != null) {
					agent = collectionIterator.next();
				} else {
					agent = (Agent) listCursor.next();
				}
				advance();
				return agent;
			}
		}

		/**
		 * Uses closeable iterators for both the list and the collections. Callers must call close,
		 * as step does in finally.
		 */
		private final class SnapshotIterator extends Environment.AgentCollection.AgentIterator
				implements CloseableIterator<Agent> {

			SnapshotIterator() {
				super();
			}

			/**
			 * A collection may run out between calls, so hasNext and next move on to the next
			 * entry first.
			 */
			@Override
			protected final void prepare() {
				if ((collectionIterator != null) && (!collectionIterator.hasNext())) {
					advance();
				}
			}

			@Override
			protected final void resetList() {
				// Starts at index 0. close later casts the returned cursor to CloseableIterator.
				listCursor = agentList.listIterator(0);
			}

			public final void close() {
				if (collectionIterator != null) {
					closeCollection();
				}
				((CloseableIterator<?>) listCursor).close();
			}

			@Override
			protected final void openCollection(ActiveObjectCollection<? extends Agent> collection) {
				collectionIterator = collection.closeableIterator();
			}

			@Override
			protected final void closeCollection() {
				((CloseableIterator<?>) collectionIterator).close();
				collectionIterator = null;
			}
		}
	}

	/**
	 * The repeating event that drives steps, scheduled on the owner of the enclosing Environment.
	 */
	private final class StepTimeout extends EventTimeout {
		private static final long serialVersionUID = 6527659793915075829L;

		StepTimeout() {
			super(Environment.this.owner);
		}

		@Override
		public final String getName() {
			return Messages.STEP_EVENT_NAME;
		}

		/**
		 * Rescheduling sits in finally, so the next step is planned even when this step throws.
		 */
		@Override
		public final void execute() {
			super.execute();
			try {
				Environment.this.step();
			} finally {
				scheduleNext(Environment.this.stepDuration);
			}
		}
	}
}

package com.xj.anylogic.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * An active object that lives in an Environment: it has a position (x, y in continuous space,
 * row and column in discrete space), symmetric connections to other agents, a message hook and
 * step hooks. Model code subclasses it.
 */
public class Agent extends ActiveObject {
	private static final long serialVersionUID = -4473591958154106728L;

	/**
	 * Position in continuous space, written by the environment's placement and layout.
	 */
	protected double x;
	protected double y;
	/**
	 * Cell in discrete space, written by the environment's placement and layout.
	 */
	protected int row;
	protected int column;
	/**
	 * Not serialized: the environment points it back at itself after it is read.
	 */
	transient Environment environment;
	/**
	 * Links are kept on both agents, in the order they were made.
	 */
	private LinkedHashSet<Agent> connections = new LinkedHashSet<Agent>();

	/**
	 * Creates an agent embedded in owner; collection is the replicated collection it belongs to,
	 * or null.
	 */
	public Agent(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends ActiveObject> collection) {
		super(engine, owner, collection);
	}

	/**
	 * Puts the agent into the given environment, or takes it out with null. The environment places
	 * it (a random position or a free cell).
	 */
	public void setEnvironment(Environment environment) {
		// Leaves the old environment first. Passing the current environment removes the agent and
		// adds it back, so it is placed again.
		if (this.environment != null) {
			this.environment.removeAgent(this);
		}
		this.environment = environment;
		if (environment != null) {
			environment.addAgent(this);
		}
	}

	/**
	 * Connects this agent and the other one both ways. An existing link, or a link to itself, is
	 * ignored.
	 */
	public void connectTo(Agent other) {
		// The set ignores a repeated link. A self-link is refused, so other is never this below.
		if (other == this) {
			return;
		}
		connections.add(other);
		other.connections.add(this);
	}

	public void disconnectFromAll() {
		// Safe to iterate: only the other agents' sets change until clear().
		for (Agent other : connections) {
			other.connections.remove(this);
		}
		connections.clear();
	}

	public boolean isConnectedTo(Agent other) {
		return connections.contains(other);
	}

	public int getConnectionsNumber() {
		return connections.size();
	}

	/**
	 * The connected agents, as a read-only live view.
	 */
	public Collection<Agent> getConnections() {
		// A live view: later connects and disconnects show through it.
		return Collections.unmodifiableSet(connections);
	}

	/**
	 * Distance in the space units: between x, y in continuous space, and between the cells (cell
	 * width and height apart) in discrete space.
	 */
	public double distanceTo(Agent other) {
		// Cell size comes from environment.width and height. E.g. 3 columns and 4 rows apart with
		// width = height = 1 give 5.
		if (environment != null && environment.spaceType == Environment.SPACE_DISCRETE_2D) {
			return Math.hypot((column - other.column) * environment.width, (row - other.row) * environment.height);
		}
		// Used in continuous space, and whenever the agent has no environment.
		return Math.hypot(x - other.x, y - other.y);
	}

	/**
	 * Called when a message is delivered to this agent; the sender is null when the environment
	 * delivers it.
	 */
	public void onReceive(Object message, Agent sender) {
	}

	/**
	 * Called on every agent before any agent's onStep in each environment step.
	 */
	public void onBeforeStep() {
	}

	/**
	 * Called on every agent in each environment step.
	 */
	public void onStep() {
	}

	/**
	 * Called before the environment moves the agent to a new position; agents that move on their
	 * own stop here.
	 */
	public void stop() {
	}
}

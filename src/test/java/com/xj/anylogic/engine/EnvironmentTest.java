/*
 * Each test builds a World root agent on its own Engine, with a seeded random generator so that
 * positions, draws and networks repeat from run to run. People join through World.add, which puts
 * each one in the replicated list and the environment and hands it the world's shared log. The
 * tests then drive the environment directly or through the engine and check the outcome against
 * hand-worked numbers. Two helpers check the invariants after each change: every agent lies inside
 * the space, and grid cells agree with the agents' row and column.
 */
package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The agents' space of an Environment: placement, access, messages, steps, networks, layouts and
 * the description, run on small populations of a test model.
 */
class EnvironmentTest {

	/**
	 * Test agent that counts received messages and writes its name plus 'b' or 's' to the shared
	 * log in each before-step and step phase, so one step of agents A and B reads "AbBbAsBs".
	 */
	static class Person extends Agent {
		private static final long serialVersionUID = 1L;
		final String name;
		int received;
		/**
		 * Shared with the World and set only by World.add; agents built directly, like "S" below,
		 * have none and are not stepped.
		 */
		StringBuilder log;
		/**
		 * Runs once, inside this agent's next onStep, and is cleared afterwards, so a change to
		 * the population happens in exactly one step.
		 */
		Runnable onStepAction;

		Person(Engine engine, ActiveObject owner, ActiveObjectCollection<Person> collection, String name) {
			super(engine, owner, collection);
			this.name = name;
		}

		@Override
		public void onReceive(Object message, Agent sender) {
			received++;
		}

		@Override
		public void onBeforeStep() {
			log.append(name).append('b');
		}

		@Override
		public void onStep() {
			log.append(name).append('s');
			if (onStepAction != null) {
				onStepAction.run();
				onStepAction = null;
			}
		}
	}

	/** Root of the test model: a replicated population in an environment. */
	static class World extends Agent {
		private static final long serialVersionUID = 1L;
		final ActiveObjectList<Person> people = new ActiveObjectList<Person>();
		final Environment environment = new Environment(this);
		final StringBuilder log = new StringBuilder();
		/**
		 * Starts at infinity so that the first call to uniform sets it; the scale-free test reads
		 * it to check that no negative dice range was ever asked for.
		 */
		double smallestUniformMax = Double.POSITIVE_INFINITY;

		World(long seed) {
			// A null owner and a null collection make the World the root of its own engine.
			super(new Engine(), null, null);
			getEngine().setDefaultRandomGenerator(new Random(seed));
		}

		Person add(String name) {
			Person p = new Person(getEngine(), this, people, name);
			people.add(p);
			p.log = log;
			p.setEnvironment(environment);
			return p;
		}

		World populate(int n) {
			for (int i = 0; i < n; i++) {
				// Names run from 'A' upward, so populate(4) makes A, B, C and D in that order.
				add("" + (char) ('A' + i));
			}
			return this;
		}

		@Override
		public double uniform(double max) {
			// Records the range before delegating, so every draw the environment makes through
			// this agent is seen.
			smallestUniformMax = Math.min(smallestUniformMax, max);
			return super.uniform(max);
		}
	}

	/**
	 * The space is set before populating, so each person is placed in the 200 by 100 continuous
	 * space as it joins.
	 */
	private static World continuous(int n) {
		World w = new World(7);
		w.environment.setSpaceContinuous(200, 100);
		return w.populate(n);
	}

	private static void assertInside(Environment env) {
		for (Agent a : env.getAgentCollection()) {
			// The failure message gives the offending coordinates.
			assertTrue(a.x >= 0 && a.x <= env.getWidth() && a.y >= 0 && a.y <= env.getHeight(), a.x + "," + a.y);
		}
	}

	private static void assertCellsAgree(Environment env) {
		int occupied = 0;
		for (int r = 0; r < env.getRows(); r++) {
			for (int c = 0; c < env.getColumns(); c++) {
				Agent a = env.getAgentAtCell(r, c);
				if (a != null) {
					occupied++;
					assertEquals(r, a.row);
					assertEquals(c, a.column);
				}
			}
		}
		// Each occupied cell is matched to the one agent whose row and column name it, so a count
		// equal to size shows that every agent holds exactly one cell.
		assertEquals(env.size(), occupied);
	}

	@Test
	void placesAgentsInContinuousAndDiscreteSpace() {
		World c = continuous(30);
		assertInside(c.environment);
		// Thirty distinct x values show that each agent got its own random position.
		assertEquals(30, new HashSet<Double>(xs(c.environment)).size());

		World d = new World(3);
		// A 3 by 4 grid has 12 cells, so 11 agents leave exactly one free; that cell is found,
		// filled by the next agent, and then none is left.
		d.environment.setSpaceDiscrete(10, 20, 3, 4, 1);
		d.populate(11);
		assertEquals(3, d.environment.getRows());
		assertEquals(4, d.environment.getColumns());
		assertCellsAgree(d.environment);
		int[] free = d.environment.findRandomEmptyCell();
		assertNull(d.environment.getAgentAtCell(free[0], free[1]));
		Person last = d.add("L");
		assertSame(last, d.environment.getAgentAtCell(free[0], free[1]));
		assertNull(d.environment.findRandomEmptyCell());
		// distances in discrete space are measured between cells
		Agent a = d.environment.getAgentAtCell(0, 0), b = d.environment.getAgentAtCell(2, 3);
		// Cells (0,0) and (2,3) are 3 columns of width 10 and 2 rows of height 20 apart, so
		// hypot(30, 40) = 50.
		assertEquals(Math.hypot(3 * 10, 2 * 20), a.distanceTo(b), 1e-9);
	}

	@Test
	void refusesFullGridSettingsWithAgentsAndNegativeSizes() {
		World d = new World(3);
		// Four agents fill the 2 by 2 grid, so the fifth has no cell and is refused.
		d.environment.setSpaceDiscrete(1, 1, 2, 2, 1);
		d.populate(4);
		RuntimeException full = assertThrows(RuntimeException.class, () -> d.add("E"));
		assertTrue(full.getMessage().contains("no empty cell"), full.getMessage());

		World c = continuous(1);
		// With an agent present, neither resizing nor switching the space type is accepted, and
		// the width stays 200.
		assertThrows(RuntimeException.class, () -> c.environment.setSpaceContinuous(10, 10));
		assertThrows(RuntimeException.class, () -> c.environment.setSpaceDiscrete(1, 1, 2, 2, 1));
		assertEquals(200, c.environment.getWidth());

		Environment empty = new World(1).environment;
		// Negative sizes are refused even with no agents, and the space keeps its continuous
		// default.
		assertThrows(RuntimeException.class, () -> empty.setSpaceContinuous(-1, 10));
		assertThrows(RuntimeException.class, () -> empty.setSpaceDiscrete(1, -1, 2, 2, 1));
		assertThrows(RuntimeException.class, () -> empty.setSpaceDiscrete(1, 1, 2, -2, 1));
		assertEquals(Environment.SPACE_CONTINUOUS_2D, empty.getSpaceType());
		// operations of the other space type are refused, naming the type they need
		assertEquals("root: This operation is available only in the space of type 1",
				assertThrows(RuntimeException.class, () -> c.environment.findRandomEmptyCell()).getMessage());
		// The grid operation on continuous c names type 1, and the range network on grid d names
		// type 0.
		assertEquals("root: This operation is available only in the space of type 0",
				assertThrows(RuntimeException.class, () -> d.environment.setNetworkAllInRange(5)).getMessage());
	}

	@Test
	void accessesSingleAndReplicatedAgentsAndRemovalFreesTheCell() {
		World w = new World(5);
		w.environment.setSpaceDiscrete(1, 1, 3, 3, 1);
		// An agent with no collection joins before the three replicated ones and is listed first.
		Person single = new Person(w.getEngine(), w, null, "S");
		single.setEnvironment(w.environment);
		w.populate(3);
		List<Agent> order = new ArrayList<Agent>(w.environment.getAgentCollection());
		assertEquals(4, w.environment.size());
		assertEquals(List.of(single, w.people.get(0), w.people.get(1), w.people.get(2)), order);
		for (int i = 0; i < 4; i++) {
			assertSame(order.get(i), w.environment.getAgentCollection().get(i));
		}
		Set<Agent> drawn = new HashSet<Agent>();
		// A hundred draws over four agents under seed 5 reach every agent.
		for (int i = 0; i < 100; i++) {
			drawn.add(w.environment.getRandomAgent());
		}
		assertEquals(new HashSet<Agent>(order), drawn);

		int row = single.row, col = single.column;
		// Leaving the environment empties the agent's cell.
		single.setEnvironment(null);
		assertNull(w.environment.getAgentAtCell(row, col));
		Person b = w.people.get(1);
		row = b.row;
		col = b.column;
		// The replicated agent is removed from its list and from the environment; afterwards the
		// list view shows the former A and C, now at indices 0 and 1.
		w.people.remove(b);
		b.setEnvironment(null);
		assertNull(w.environment.getAgentAtCell(row, col));
		assertEquals(List.of(w.people.get(0), w.people.get(1)), new ArrayList<Agent>(w.environment.getAgentCollection()));
		assertCellsAgree(w.environment);
		// Clearing the list leaves the environment empty, and a random agent of an empty
		// environment is null.
		w.people.clear();
		assertEquals(0, w.environment.size());
		assertNull(w.environment.getRandomAgent());
	}

	@Test
	void deliversMessagesToAllAndToOneRandomAgent() {
		World w = continuous(5);
		// Five agents get one message each; the random delivery then adds exactly one more, for a
		// total of 6.
		w.environment.deliverToAll("hi");
		for (Person p : w.people) {
			assertEquals(1, p.received);
		}
		w.environment.deliverToRandom("hi");
		int total = 0;
		for (Person p : w.people) {
			total += p.received;
		}
		assertEquals(6, total);
	}

	@Test
	void stepsRunBeforeStepThenStepEveryDtUntilDisabled() {
		World w = continuous(3);
		Engine engine = w.getEngine();
		Person a = w.people.get(0), c = w.people.get(2);
		// The first firing at 3.5 finds steps on, turns them off and restarts the timeout 1.5
		// later; the firing at 5 finds them off and turns them on again with period 1.5.
		EventTimeout toggle = new EventTimeout(w) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				super.execute();
				if (w.environment.areStepsEnabled()) {
					w.environment.disableSteps();
					restart(1.5);
				} else {
					w.environment.enableSteps(1.5);
				}
			}
		};
		engine.setStopTime(7);
		engine.start(w);
		w.environment.enableSteps(1.5);
		toggle.restart(3.5);
		// during the step at 1.5, A removes C and adds D
		engine.step();
		engine.step();
		assertEquals(1.5, engine.time());
		// A removes C from both the list and the environment and adds D through World.add, so D
		// takes C's place in every later step.
		a.onStepAction = () -> {
			w.people.remove(c);
			c.setEnvironment(null);
			w.add("D");
		};
		engine.runFast();
		// The run ends at stop time 7, and steps stay enabled after the firing at 5.
		assertEquals(Engine.FINISHED, engine.getState());
		String full = "AbBbCbAsBsCs";
		String after = "AbBbDbAsBsDs";
		// steps at 0, 1.5, 3; disabled at 3.5; enabled again at 5: steps at 5 and 6.5
		assertEquals(full + full + after + after + after, w.log.toString());
		assertTrue(w.environment.areStepsEnabled());
	}

	/**
	 * Every link is seen from both of its ends, so the total is halved; the loop also checks that
	 * links are symmetric and never join an agent to itself.
	 */
	private static int links(Environment env) {
		int total = 0;
		for (Agent a : env.getAgentCollection()) {
			for (Agent b : a.getConnections()) {
				assertNotEquals(a, b);
				assertTrue(b.isConnectedTo(a));
			}
			total += a.getConnectionsNumber();
		}
		return total / 2;
	}

	@Test
	void buildsNetworks() {
		World w = continuous(12);
		Environment env = w.environment;
		env.setNetworkRandom(11); // every pair linked
		env.applyNetwork();
		// 12 agents give 12 × 11 / 2 = 66 pairs.
		assertEquals(66, links(env));
		env.setNetworkRandom(0);
		env.applyNetwork();
		assertEquals(0, links(env));

		env.setNetworkRingLattice(4);
		env.applyNetwork();
		for (Agent a : env.getAgentCollection()) {
			assertEquals(4, a.getConnectionsNumber());
		}
		// With 4 connections per agent, each agent links to two neighbours on each side, wrapping
		// round, so agent 0 reaches agents 11 and 10.
		assertTrue(w.people.get(0).isConnectedTo(w.people.get(11)) && w.people.get(0).isConnectedTo(w.people.get(10)));

		env.setNetworkSmallWorld(4, 1); // neighbour links always kept: the ring lattice
		env.applyNetwork();
		// 12 agents × 4 / 2 = 24 links.
		assertEquals(24, links(env));
		// each pair is tried once: on 200 agents about 4 connections each (standard deviation 0.2)
		Environment big = continuous(200).environment;
		big.setNetworkRandom(4);
		big.applyNetwork();
		// links / 100 equals 2 × links / 200, the mean number of connections per agent, checked to
		// lie within 1 of 4.
		assertEquals(4, links(big) / 100.0, 1);
		big.setNetworkSmallWorld(4, 0.5);
		big.applyNetwork();
		assertEquals(4, links(big) / 100.0, 1);

		env.setNetworkAllInRange(60);
		env.applyNetwork();
		int inRange = 0;
		for (Person a : w.people) {
			for (Person b : w.people) {
				// The distance test is strict, and each close pair is counted once from each side,
				// hence inRange / 2.
				boolean close = a != b && Math.hypot(a.x - b.x, a.y - b.y) < 60;
				assertEquals(close, a.isConnectedTo(b));
				inRange += close ? 1 : 0;
			}
		}
		assertEquals(inRange / 2, links(env));

		// preferential attachment: each agent after the first M makes M links; the dice range
		// never goes negative
		env.setNetworkScaleFree(3);
		env.applyNetwork();
		// The 9 agents after the first 3 add 3 links each: 27.
		assertEquals(3 * 9, links(env));
		assertTrue(w.smallestUniformMax >= 0, "dice range " + w.smallestUniformMax);

		// user-defined keeps the links made by hand
		Person a = w.people.get(0), b = w.people.get(1);
		env.setNetworkRandom(0);
		env.applyNetwork();
		// A second connectTo on the same pair adds no link, so one remains after the user-defined
		// network is applied.
		a.connectTo(b);
		a.connectTo(b);
		env.setNetworkUserDefined();
		env.applyNetwork();
		assertEquals(1, links(env));
		assertTrue(b.isConnectedTo(a));
	}

	private static List<Double> xs(Environment env) {
		List<Double> xs = new ArrayList<Double>();
		for (Agent a : env.getAgentCollection()) {
			xs.add(a.x);
		}
		return xs;
	}

	@Test
	void laysOutAgentsInContinuousSpace() {
		World w = continuous(10);
		Environment env = w.environment;
		List<Double> before = xs(env);
		env.setLayoutType(Environment.LAYOUT_USER_DEFINED);
		env.applyLayout();
		assertEquals(before, xs(env));

		env.setLayoutType(Environment.LAYOUT_RANDOM);
		env.applyLayout();
		assertNotEquals(before, xs(env));
		assertInside(env);

		// 200x100 and 10 agents: 2 rows of 5, 50 apart in x and 100 in y
		env.setLayoutType(Environment.LAYOUT_ARRANGED);
		env.applyLayout();
		for (int i = 0; i < 10; i++) {
			// Agent i goes to column i % 5 and row i / 5; agent 7, for example, sits at (100,
			// 100).
			assertEquals(i % 5 * 50.0, w.people.get(i).x, 1e-9);
			assertEquals(i / 5 * 100.0, w.people.get(i).y, 1e-9);
		}

		env.setLayoutType(Environment.LAYOUT_RING);
		env.applyLayout();
		for (Person p : w.people) {
			// Every agent lies 50 from (50, 50), a ring that fits the 100-high space.
			assertEquals(50, Math.hypot(p.x - 50, p.y - 50), 1e-9);
		}
		assertInside(env);

		// The ring lattice gives spring-mass links to act on; afterwards the layout spans exactly
		// 0 to 200 in x and reaches 100 in y.
		env.setNetworkRingLattice(2);
		env.applyNetwork();
		env.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		env.applyLayout();
		assertInside(env);
		double minX = 1e9, maxX = -1e9, maxY = -1e9;
		for (Person p : w.people) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		assertEquals(0, minX, 1e-9);
		assertEquals(200, maxX, 1e-9);
		assertEquals(100, maxY, 1e-9);

		// a single agent spans no box and is placed at the origin, not at NaN
		World one = continuous(1);
		one.environment.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		one.environment.applyLayout();
		assertInside(one.environment);
	}

	@Test
	void laysOutAgentsInDiscreteSpace() {
		World w = new World(11);
		Environment env = w.environment;
		env.setSpaceDiscrete(5, 5, 3, 4, 1);
		w.populate(6);
		// user-defined keeps every agent in its cell
		env.setLayoutType(Environment.LAYOUT_USER_DEFINED);
		env.applyLayout();
		assertCellsAgree(env);

		env.setLayoutType(Environment.LAYOUT_ARRANGED);
		env.applyLayout();
		for (int i = 0; i < 6; i++) {
			// Arranged fills the grid row by row over 4 columns; agent 5, for example, goes to row
			// 1, column 1.
			assertSame(w.people.get(i), env.getAgentAtCell(i / 4, i % 4));
		}
		assertCellsAgree(env);

		env.setLayoutType(Environment.LAYOUT_RANDOM);
		env.applyLayout();
		assertCellsAgree(env);

		// ring and spring-mass need continuous space; the grid stays as it was
		env.setLayoutType(Environment.LAYOUT_RING);
		assertThrows(RuntimeException.class, env::applyLayout);
		env.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		assertThrows(RuntimeException.class, env::applyLayout);
		assertCellsAgree(env);
	}

	@Test
	void describesSpaceSizeLayoutNetworkAndSteps() {
		World w = continuous(4);
		Environment env = w.environment;
		env.setNetworkRingLattice(2);
		env.setLayoutType(Environment.LAYOUT_RING);
		// The engine is started before steps are enabled, and the text reports them as enabled.
		w.getEngine().start(w);
		env.enableSteps(1);
		String s = env.toString();
		for (String part : new String[] { "Steps: enabled", "Space type: continuous 2D", "Width: 200", "Height: 100",
				"Network: ring lattice, 2 connections per agent", "Layout: ring", "Agents: 4" }) {
			assertTrue(s.contains(part), part + " in " + s);
		}
		World d = new World(1);
		// A discrete world with no agents, a scale-free network and the default layout.
		d.environment.setSpaceDiscrete(5, 5, 3, 4, 1);
		d.environment.setNetworkScaleFree(2);
		s = d.environment.toString();
		for (String part : new String[] { "Steps: disabled", "Space type: discrete 2D", "Rows: 3", "Columns: 4",
				"Network: scale free, M = 2", "Layout: user-defined", "Agents: 0" }) {
			assertTrue(s.contains(part), part + " in " + s);
		}
	}
}

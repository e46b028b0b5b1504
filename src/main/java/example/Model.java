/*
 * Root agent that creates AGENTS persons in a 500 by 500 continuous space. When started, it
 * arranges them with a ring layout and a ring-lattice network and schedules tick one time unit
 * later. Each tick hands "hello" to the environment for a random agent, counts it in messagesSent
 * and reschedules itself. drawModel paints the links and then each person's dot.
 */
package example;

import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Environment;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.presentation.Panel;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The example model's root: a few agents in a continuous space, linked in a ring, and one
 * recurring event that sends a message to a random agent every time unit.
 */
public class Model extends Agent {
	private static final long serialVersionUID = 1L;

	public static final int AGENTS = 10;

	public final ActiveObjectList<Person> people = new ActiveObjectList<Person>();
	public final Environment environment = new Environment(this);
	public int messagesSent;

	public final EventTimeout tick = new EventTimeout(this) {
		private static final long serialVersionUID = 1L;

		@Override
		public void execute() {
			super.execute();
			environment.deliverToRandom("hello");
			messagesSent++;
			// Rescheduling from inside execute makes the event recur every time unit until the run
			// ends.
			restart(1);
		}
	};

	public Model(Engine engine) {
		super(engine, null, null);
	}

	@Override
	public void create() {
		environment.setSpaceContinuous(500, 500);
		for (int i = 0; i < AGENTS; i++) {
			Person person = new Person(getEngine(), this, people);
			people.add(person);
			person.setEnvironment(environment);
		}
		super.create();
	}

	@Override
	public void start() {
		super.start();
		environment.setLayoutType(Environment.LAYOUT_RING);
		environment.applyLayout();
		environment.setNetworkRingLattice(2);
		environment.applyNetwork();
		tick.restart(1);
	}

	@Override
	public void drawModel(Panel panel, Graphics2D g, boolean publicOnly) {
		// Links are painted in a first pass, so the dots of the second pass cover their ends.
		for (Person person : people) {
			g.setColor(Color.LIGHT_GRAY);
			for (Agent other : person.getConnections()) {
				Person p = (Person) other;
				g.drawLine((int) person.getX(), (int) person.getY(), (int) p.getX(), (int) p.getY());
			}
		}
		for (Person person : people) {
			g.setColor(person.messagesReceived > 0 ? Color.RED : Color.BLUE);
			// The 12-pixel dot is offset by 6 on both axes so its centre lies on the person's
			// position; for example, x 100 gives a box from 94 to 106.
			g.fillOval((int) person.getX() - 6, (int) person.getY() - 6, 12, 12);
		}
	}
}

/*
 * Agent that counts each message delivered to it in messagesReceived, which Model reads to colour
 * its dot, and that exposes its x and y position for drawing.
 */
package example;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Engine;

/**
 * An agent of the example: it counts the messages it receives.
 */
public class Person extends Agent {
	private static final long serialVersionUID = 1L;

	public int messagesReceived;

	public Person(Engine engine, ActiveObject owner, ActiveObjectCollection<Person> collection) {
		super(engine, owner, collection);
	}

	@Override
	public void onReceive(Object message, Agent sender) {
		messagesReceived++;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}

package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Destroyable;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of model objects. A model is a tree of active objects under the root the experiment
 * creates; each object keeps its embedded objects (single ones, or the collections of replicated
 * ones), its events and its delays. Subclasses override the hooks create(), start(), onChange(),
 * onDestroy() and formulasExecute() and call the super method. An object with differential
 * equations overrides getEquationState(), setEquationState() and computeDerivatives().
 */
public abstract class ActiveObject extends Utilities {
	private static final long serialVersionUID = 1L;

	// Not serialized: set from SnapshotInputStream.engine when loaded.
	private transient Engine engine;
	private final ActiveObject owner;
	private final ActiveObjectCollection<? extends ActiveObject> collection;

	// ActiveObject or ActiveObjectCollection elements:
	private final ArrayList<Object> embeddedObjects = new ArrayList<Object>();
	final ArrayList<EventOriginator> events = new ArrayList<EventOriginator>();
	final ArrayList<VariableDelay> delays = new ArrayList<VariableDelay>();

	private transient ActiveObjectIntegrationManager integrationManager;
	private boolean destroyed;

	/**
	 * Creates an object embedded in owner (null for the root). A replicated object names the
	 * collection it belongs to, and the owner lists that collection instead of the object.
	 */
	protected ActiveObject(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends ActiveObject> collection) {
		this.engine = engine;
		this.owner = owner;
		this.collection = collection;
		// Every replica of one collection runs this constructor. The scan lists the collection
		// once, so create() and start() reach each member only once.
		if (owner != null) {
			Object embedded = collection != null ? collection : this;
			for (Object o : owner.embeddedObjects) {
				if (o == embedded) {
					return;
				}
			}
			owner.embeddedObjects.add(embedded);
		}
	}

	@Override
	public final Engine getEngine() {
		return engine;
	}

	public final ActiveObject getOwner() {
		return owner;
	}

	/**
	 * Builds the structure: creates the embedded objects. Overrides construct their embedded
	 * objects first, then call super.create().
	 */
	public void create() {
		// Members of embedded collections are created here too, through embeddedActiveObjects().
		for (ActiveObject o : embeddedActiveObjects()) {
			o.create();
		}
	}

	/**
	 * Starts the embedded objects and registers the equations and delays with the engine. Overrides call
	 * super.start(), then arm their events and start their conditions.
	 */
	public void start() {
		for (ActiveObject o : embeddedActiveObjects()) {
			o.start();
		}
		// Registers only if getEquationState() already returns an array when start() runs. An
		// object that builds its state later is never integrated.
		if (getEquationState() != null) {
			engine.registerActiveObjectWithEquations(this);
		}
		for (VariableDelay d : delays) {
			engine.registerDelay(d);
		}
	}

	/**
	 * Called after each event of this object or an embedded one: tests the waiting conditions and
	 * passes the change on to the owner.
	 */
	public void onChange() {
		// Indexed loop with size() read on every pass: an originator created during the pass is
		// appended and visited too. An iterator over events would throw
		// ConcurrentModificationException.
		for (int i = 0; i < events.size(); i++) {
			EventOriginator e = events.get(i);
			if (e instanceof EventCondition) {
				((EventCondition) e).onChange();
			} else if (e instanceof TransitionCondition) {
				((TransitionCondition) e).update();
			}
		}
		// Each change climbs to the root, so the conditions of every ancestor are tested as well.
		if (owner != null) {
			owner.onChange();
		}
	}

	/**
	 * Destroys the embedded objects, cancels the events and releases the equations and delays.
	 * Calls after the first do nothing.
	 */
	public void onDestroy() {
		if (destroyed) {
			return;
		}
		// Set before the embedded objects are destroyed, so a re-entrant call during teardown
		// returns at once.
		destroyed = true;
		for (ActiveObject o : embeddedActiveObjects()) {
			o.onDestroy();
		}
		// Walks a copy, so a cancel that changes the events list cannot break the loop.
		for (EventOriginator e : new ArrayList<EventOriginator>(events)) {
			// Timeouts are also marked destroyed, so a later scheduleNext() from model code
			// schedules nothing. Other originators are only cancelled.
			if (e instanceof EventTimeout) {
				((EventTimeout) e).onDestroy();
			} else {
				e.cancel();
			}
		}
		for (VariableDelay d : delays) {
			engine.unregisterDelay(d);
		}
		// Called whether or not start() registered the object.
		engine.unregisterActiveObjectWithEquations(this);
	}

	/**
	 * Recomputes the variables defined by formulas; called after each event and integration step
	 * of an object with equations.
	 */
	public void formulasExecute() {
	}

	/**
	 * The current values of the equations' state variables, or null if the object has no
	 * equations. The integration manager may change the returned array.
	 */
	protected double[] getEquationState() {
		return null;
	}

	protected void setEquationState(double[] x) {
	}

	/**
	 * Puts into dxdt the derivatives of the state variables at time t and state x.
	 */
	protected void computeDerivatives(double t, double[] x, double[] dxdt) {
	}

	/**
	 * Created on first use. Being transient, it is rebuilt after a snapshot is loaded, and its
	 * work arrays with it.
	 */
	final ActiveObjectIntegrationManager getIntegrationManager() {
		if (integrationManager == null) {
			integrationManager = new ActiveObjectIntegrationManager();
		}
		return integrationManager;
	}

	/**
	 * Called before the environment rebuilds its network or layout.
	 */
	public void beforeStructureChange() {
	}

	public List<?> getEmbeddedObjects() {
		return embeddedObjects;
	}

	/**
	 * The name of this object's public field holding value, or null.
	 */
	public String getNameOf(Object value) {
		// Only public fields, inherited ones included, compared by identity: an equal but distinct
		// value does not match. If two fields hold the same object, the first in getFields() order
		// wins, and that order is unspecified.
		for (Field f : getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					if (f.get(this) == value) {
						return f.getName();
					}
				} catch (IllegalAccessException e) {
					// not readable: not this field
				}
			}
		}
		return null;
	}

	/**
	 * The owner's field name, with the index for a replicated object.
	 */
	public String getName() {
		if (owner == null) {
			return Messages.ROOT_OBJECT_NAME;
		}
		// A replica is named by the field holding its collection.
		String name = owner.getNameOf(collection != null ? collection : this);
		if (name == null) {
			name = getClass().getSimpleName();
		}
		// E.g. a field "people" and index 3 give "people[3]".
		return collection != null ? name + "[" + getIndex() + "]" : name;
	}

	public String getFullName() {
		// E.g. the root's name followed by ".people[3].x".
		return owner == null ? getName() : owner.getFullName() + "." + getName();
	}

	public final boolean isReplicated() {
		return collection != null;
	}

	public final ActiveObjectCollection<? extends ActiveObject> getReplicatedCollection() {
		return collection;
	}

	public final ActiveObjectList<? extends ActiveObject> getReplicatedList() {
		return collection instanceof ActiveObjectList ? (ActiveObjectList<? extends ActiveObject>) collection : null;
	}

	/**
	 * The position in the replicated collection, or -1.
	 */
	public final int getIndex() {
		// Linear scan, O(n) per call; also -1 if the object is not in its collection.
		if (collection != null) {
			int i = 0;
			for (ActiveObject o : collection) {
				if (o == this) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	public final double time() {
		return engine.time();
	}

	public void error(String message) {
		engine.error(getFullName() + ": " + message);
	}

	// Embedded objects, with the members of embedded collections; a copy, as hooks may add objects:
	private List<ActiveObject> embeddedActiveObjects() {
		ArrayList<ActiveObject> list = new ArrayList<ActiveObject>();
		for (Object o : embeddedObjects) {
			if (o instanceof ActiveObject) {
				list.add((ActiveObject) o);
			} else {
				// Non-ActiveObject entries are always collections, since the constructor adds
				// nothing else.
				list.addAll((ActiveObjectCollection<?>) o);
			}
		}
		return list;
	}

	/**
	 * With any stream but SnapshotInputStream, engine stays null. Owners are restored in a
	 * validation callback, which runs after the whole object graph is read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in instanceof SnapshotInputStream) {
			engine = ((SnapshotInputStream) in).engine;
		}
		// Owners are restored once the whole snapshot is read:
		in.registerValidation(this::restoreOwners, 0);
	}

	// Points the events and the Destroyables held in this object's own (non-transient) fields back at it:
	private void restoreOwners() {
		for (EventOriginator e : events) {
			e.restoreOwner(this);
		}
		// Walks subclass fields down to, but not including, ActiveObject's own fields.
		// setAccessible reaches private ones.
		for (Class<?> c = getClass(); c != ActiveObject.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && Destroyable.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						Destroyable d = (Destroyable) f.get(this);
						if (d != null) {
							d.restoreOwner(this);
						}
					} catch (IllegalAccessException e) {
						// An inaccessible field here is unexpected, so loading fails instead of
						// leaving a Destroyable with a stale owner.
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}

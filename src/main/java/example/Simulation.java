/*
 * Experiment whose root is a new Model on the given engine. main builds it, opens it in a
 * Presentation in application mode and starts that presentation.
 */
package example;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.presentation.Presentation;

/**
 * The example's experiment: one interactive run of {@link Model} in the engine's window.
 */
public class Simulation extends ExperimentSimulation<Model> {
	private static final long serialVersionUID = 1L;

	public Simulation() {
		setName("Simulation");
	}

	@Override
	public Model createRoot(Engine engine) {
		return new Model(engine);
	}

	public static void main(String[] args) {
		Simulation experiment = new Simulation();
		Presentation presentation = new Presentation(experiment, Presentation.MODE_APPLICATION, null);
		presentation.start();
	}
}

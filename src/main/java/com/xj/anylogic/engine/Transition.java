package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Destroyable;

/**
 * Базовый класс для переходов.
 */
public abstract class Transition extends EventOriginator implements Destroyable {
	
	/**
	 * Версия класса в сериализации 
	 */
	private static final long serialVersionUID = 7359322031370285332L;

	/**
	 * Отменяет переход.
	 */ 
	@Override
	abstract public void cancel();
	
	/**
	 * Создает новый переход.
	 * 
	 * @param owner активный объект, которому принадлежит переход
	 */
	protected Transition(ActiveObject owner) { super(owner); }
	
	/**
	 * Anything other than an ActiveObject, including null, leaves the current owner unchanged.
	 */
	public void restoreOwner(Object restored) {
		if (restored instanceof ActiveObject)
			owner = (ActiveObject) restored;
	}
}

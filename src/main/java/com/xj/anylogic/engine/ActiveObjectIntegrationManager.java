package com.xj.anylogic.engine;

public class ActiveObjectIntegrationManager implements java.io.Serializable {
}

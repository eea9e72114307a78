/*
 * Describes a port's trade rate: generic ports carry no resource and trade 3:1, specific ports
 * trade 2:1 for one resource, and instances come only from the two factories.
 */
package com.talvenix.model;

/**
 * Type de port - soit générique 3:1, soit spécifique 2:1 pour une ressource.
 */
public class PortType {

    private final boolean generic;
    private final Resource resource;

    private PortType(boolean generic, Resource resource) {
        this.generic = generic;
        this.resource = resource;
    }

    public static PortType generic() {
        return new PortType(true, null);
    }

    public static PortType specific(Resource r) {
        return new PortType(false, r);
    }

    public boolean isGeneric() { return generic; }
    public Resource getResource() { return resource; }

    public int getRate() {
        return generic ? 3 : 2;
    }

    public String getLabel() {
        // The generic branch never reads resource, which is null there.
        return generic ? "3:1" : "2:1 " + resource.getDisplayName();
    }
}

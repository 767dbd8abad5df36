// Stand-in for the Mapbox Android SDK's SymbolLayer (the SDK renders natively and can't run here):
// keeps its properties and its filter (not evaluated).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {
    private Expression filter;

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }
}

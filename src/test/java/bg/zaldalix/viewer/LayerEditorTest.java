package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** LayerEditor: state strings, the current layer, names and new layers. */
public class LayerEditorTest {
    private static DrawingData layers(int... flags) {
        DrawingData d = DrawingEditsRulesTest.data();
        d.layerIds = new String[] { "10", "11", "7fff000000000000" };
        d.layerNames = new String[] { "Walls", "0", "A;B" };
        d.layerFlags = flags;
        d.layerColors = new int[] { -2, 5, -8 };
        d.layerUses = new int[] { 0, 0 };
        return d;
    }

    @Test
    public void statesAndTheCurrentLayer() {
        LayerEditor e = new LayerEditor(layers(0, LayerEditor.OFF, 0));
        // No layer was current: layer "0" is chosen. Missing uses count as one.
        assertTrue(e.layers.get(1).has(LayerEditor.CURRENT));
        assertFalse(e.layers.get(2).canDelete());
        assertTrue(e.layers.get(0).canDelete());
        assertFalse(e.layers.get(1).canDelete());
        // id;flags;color;hex(name);hex(type);weight
        assertEquals("7fff000000000000;0;-8;413b42;436f6e74696e756f7573;-1.0", e.states()[2]);
        e.current(e.layers.get(0));
        assertEquals(LayerEditor.CURRENT, e.layers.get(0).flags);
        assertEquals(LayerEditor.OFF, e.layers.get(1).flags);
        // With "0" deleted, the first layer left is made current.
        LayerEditor d = new LayerEditor(layers(LayerEditor.DELETED, LayerEditor.DELETED, 0));
        assertTrue(d.layers.get(2).has(LayerEditor.CURRENT));
        assertEquals("Червено", LayerEditor.colorName(-2));
        assertEquals(4, LayerEditor.pattern("DASHDOT2"));
    }

    @Test
    public void namesAndNewLayers() {
        LayerEditor e = new LayerEditor(layers(LayerEditor.DELETED, 0, 0));
        assertFalse(e.nameAvailable("walls2?", null));
        assertFalse(e.nameAvailable("", null));
        assertFalse(e.nameAvailable("0", null));
        assertTrue(e.nameAvailable("0", e.layers.get(1)));
        // The deleted layer's name is free again, in any case.
        assertTrue(e.nameAvailable("WALLS", null));
        LayerEditor.Layer added = e.add("WALLS");
        // The first free id above 7FFF000000000000.
        assertEquals("7fff000000000001", added.id);
        assertEquals("7fff000000000001;136;-8;57414c4c53;436f6e74696e756f7573;-1.0", added.state());
        assertThrows(IllegalArgumentException.class, () -> e.add("walls"));
    }
}

package engine.ui.layer;

import java.util.Vector;

import app.ui.core.BaseScreen;

/**
 * The layers of the screen, kept sorted by id, which is also the paint order.
 */
public class LayerManager
{
    private Vector layers = new Vector();

    /**
     * Inserts the layer in id order; a layer with the same id is replaced.
     */
    public void add(BaseScreen layer)
    {
        add(layer.getId(), true);
        int i = 0;
        while (i < layers.size() && ((BaseScreen) layers.elementAt(i)).getId() < layer.getId())
            i++;
        layers.insertElementAt(layer, i);
    }

    /**
     * Removes the layer with this id.
     */
    public void add(int id, boolean remove)
    {
        BaseScreen layer = findLayer(id, true);
        if (layer != null)
            layers.removeElement(layer);
    }

    /**
     * Gives the layer oldId the id newId and moves it to its new place.
     */
    public void add(int oldId, int newId)
    {
        BaseScreen layer = findLayer(oldId, true);
        if (layer != null)
        {
            layers.removeElement(layer);
            layer.setId(newId);
            add(layer);
        }
    }

    /**
     * byId: the layer with id key; otherwise the layer at position key. Null when there is none.
     */
    public BaseScreen findLayer(int key, boolean byId)
    {
        if (!byId)
            return key >= 0 && key < layers.size() ? (BaseScreen) layers.elementAt(key) : null;
        for (int i = 0; i < layers.size(); i++)
            if (((BaseScreen) layers.elementAt(i)).getId() == key)
                return (BaseScreen) layers.elementAt(i);
        return null;
    }

    public int size()
    {
        return layers.size();
    }

    public void clear()
    {
        layers.removeAllElements();
    }

    public void update()
    {
    }

    public void release()
    {
        clear();
    }
}

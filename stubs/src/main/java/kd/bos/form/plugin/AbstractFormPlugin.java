// Stand-in for the platform's form plug-in base: the form host sets the view, then fires the events
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> clickListenerKeys = new LinkedHashSet<>();
    private final Set<String> itemClickListenerKeys = new LinkedHashSet<>();

    /** Called by the form host before any event. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    /** Clicks of these controls go to this plug-in. */
    public void addClickListeners(String... keys) {
        clickListenerKeys.addAll(Arrays.asList(keys));
    }

    /** Item clicks of these toolbars go to this plug-in. */
    public void addItemClickListeners(String... keys) {
        itemClickListenerKeys.addAll(Arrays.asList(keys));
    }

    public Set<String> getClickListenerKeys() {
        return clickListenerKeys;
    }

    public Set<String> getItemClickListenerKeys() {
        return itemClickListenerKeys;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
}

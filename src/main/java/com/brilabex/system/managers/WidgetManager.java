/*
 * Keeps one shared manager for widget entities on top of BaseManager, and the constructor sets
 * BaseManager's collection and entity type fields before calling initializeAvatar. JSON and XML
 * input is turned into widgets by Widget's own static factories, each of which returns a future.
 * Creating and updating both look a widget up by name in the entity collection, write it through
 * the platform's widget model provider, and only then put it in the collection under that name.
 * Any storage failure is rethrown as a plain Exception that carries the original message.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.ux.widgets.Widget;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class WidgetManager extends BaseManager {

    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * built manager, not a partly initialised one.
     */
    private static volatile WidgetManager singleton = null;
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WidgetManager.class);


    // private to prevent outsiders instances
    private WidgetManager() {
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.Widgets;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.Widget;
        this.initializeAvatar();
    }

    public static WidgetManager getInstance() {
        // no use to be synchronized if already the widget
        // manager already been instantiated
        if (singleton == null) {
            // The lock is taken only while no instance exists. The second check inside it stops
            // two threads that both saw null from each building a manager.
            synchronized (WidgetManager.class) {
                // once we entered the block to instantiate singleton only
                if (singleton == null) {
                    singleton = new WidgetManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public CompletableFuture<Widget> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        return Widget.fromJSON(jsonObject, options);
    }

    @Override
    public CompletableFuture<Widget> fromXML(Element xmlRootElement, SerializationOptions options) {
        return Widget.fromXML(xmlRootElement, options);
    }

    @Override
    public Widget getSkeletonInstance() throws Exception {
        return new Widget();
    }

    @Override
    public IRootEntityModelProvider<Widget> getModelProvider() throws Exception {
        return PlatformSubsystem.getModelProvider().getWidgetModelProvider();
    }

    @Override
    public Widget getEntity(String entityName) {
        return (Widget)super.getEntity(entityName);
    }

    @Override
    public Widget getEntityDirect(String entityName) {
        return (Widget)super.getEntityDirect(entityName);
    }

    @Override
    protected void handleCreateEntity(RootEntity _widget) throws Exception {
        Widget widget = (Widget)_widget;
        // Names are the uniqueness key, so a widget whose name is already in the collection is
        // refused before anything is stored.
        Widget existingWidget = (Widget)this.getEntityCollection().get(widget.getName());
        if (existingWidget != null) {
            throw new Exception("Widget " + widget.getName() + " Already Exists");
        } else {
            try {
                // Storage is written before the collection. If toStorage throws, the collection is
                // left unchanged and the failure comes out as the exception rethrown below.
                this.getModelProvider().toStorage(widget);
                this.getEntityCollection().put(widget.getName(), widget);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("*** Widget added successfully ***..");
                }

            } catch (Exception error) {
                throw new Exception("Unable to create widget: " + error.getMessage());
            }
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity _oldWidget, RootEntity _newWidget) throws Exception {
        Widget newWidget = (Widget)_newWidget;
        Widget existingWidget = (Widget)this.getEntityCollection().get(newWidget.getName());
        if (existingWidget == null) {
            throw new Exception("Widget " + newWidget.getName() + " Does Not Exist");
        } else {
            try {
                // The replacement takes the ID of the widget already held under its name, so it
                // keeps that identity when it is stored and when it overwrites the collection
                // entry.
                newWidget.setID(existingWidget.getID());
                this.getModelProvider().toStorage(newWidget);
                this.getEntityCollection().put(newWidget.getName(), newWidget);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("*** Widget updated successfully ***..");
                }

            } catch (Exception widgetError) {
                throw new Exception("Unable to update widget: " + widgetError.getMessage());
            }
        }
    }
}

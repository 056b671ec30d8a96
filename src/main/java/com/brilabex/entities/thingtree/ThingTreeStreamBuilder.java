/*
 * Builds streams of the entities reached from a thing through its template, shapes, package and
 * base templates, then filters, transforms or casts them. Every public method starts from
 * getStream, which hands expandEntity to StreamUtil.expandRecurse as the step that lists an
 * entity's direct parents, with the thing as the starting entity.
 */
package com.brilabex.entities.thingtree;

import com.brilabex.common.util.StreamUtil;
import com.brilabex.entities.RootEntity;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ThingTreeStreamBuilder {

	public static <B> Stream<B> fromTransform(ThingTreeFunction<B> transform, Thing thing) {
		// Each reached entity is passed through transform, which picks its branch by the entity's
		// runtime kind.
		return getStream(thing).map(transform);
	}

	public static <B> Stream<B> fromClassFilter(Class<B> clz, Thing thing) {
		return StreamUtil.castFilter(clz, getStream(thing));
	}

	public static <B> Stream<B> fromFilterAndTransform(
			ThingTreeFunction<Boolean> filter,
			ThingTreeFunction<B> transform, Thing thing) {
		// The filter runs before the transform, so transform only sees entities whose kind the
		// filter maps to true.
		return getStream(thing).filter(filter::apply).map(transform);
	}

	public static <B> Stream<B> fromFilterAndCast(
			ThingTreeFunction<Boolean> filter,
			Class<B> clz,
			Thing thing) {
		// Filtering by kind happens first, and only the survivors are handed to castFilter with
		// clz.
		return StreamUtil.castFilter(clz, getStream(thing).filter(filter::apply));
	}

	// Direct parents of an entity: template and shapes for a thing; package, shapes and base template for a template
	private static List<RootEntity> expandEntity(RootEntity entity) {
		if(entity instanceof Thing) {
			Thing t = (Thing)entity;
			List<RootEntity> temp = new ArrayList<RootEntity>();
			temp.add(t.getThingTemplate());
			for(ThingShape shape:t.getImplementedThingShapeReferences().values())
				temp.add(shape);
			return temp;
		}
		if(entity instanceof ThingTemplate) {
			ThingTemplate tt = (ThingTemplate)entity;
			List<RootEntity> temp = new ArrayList<RootEntity>();
			temp.add(tt.getThingPackage());
			for(ThingShape shape:tt.getImplementedThingShapeReferences().values())
				temp.add(shape);
			temp.add(tt.getBaseThingTemplate());
			return temp;
		}
		// Shapes, packages and any other kind get no expansion here and yield null rather than an
		// empty list.
		return null;
	}

	private static Stream<RootEntity> getStream(Thing thing) {
		return StreamUtil.expandRecurse(
				ThingTreeStreamBuilder::expandEntity,
				thing,
				true);
	} 
}

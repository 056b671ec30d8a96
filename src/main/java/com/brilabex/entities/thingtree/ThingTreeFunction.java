/*
 * Bundles four functions, one per entity kind (thing, template, shape, package), into one Function
 * over RootEntity that picks the branch by runtime type. The typed apply methods call a branch
 * directly, while apply(RootEntity) tests the type first, so callers that already know the kind
 * can skip the checks. map and flatMap build new instances whose branches wrap the current ones,
 * so the four-way split survives composition.
 */
package com.brilabex.entities.thingtree;

import com.brilabex.entities.RootEntity;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.function.Function;

public class ThingTreeFunction<A> implements Function<RootEntity, A> {
	
	Function<Thing, A> _mapThing;
	Function<ThingTemplate, A> _mapTemplate;
	Function<ThingShape, A> _mapShape;
	Function<ThingPackage, A> _mapPackage;
	
	public ThingTreeFunction(
			Function<Thing, A> mapThing,
			Function<ThingTemplate, A> mapTemplate,
			Function<ThingShape, A> mapShape,
			Function<ThingPackage, A> mapPackage) {
		_mapThing = mapThing;
		_mapTemplate = mapTemplate;
		_mapShape = mapShape;
		_mapPackage = mapPackage;
	}
	
	public A applyThing(Thing thing) {
		return _mapThing.apply(thing);
	}

	public A applyTemplate(ThingTemplate template) {
		return _mapTemplate.apply(template);
	}
	
	public A applyShape(ThingShape shape) {
		return _mapShape.apply(shape);
	}
	
	public A applyPackage(ThingPackage thingPackage) {
		return _mapPackage.apply(thingPackage);
	}
	
	/**
	 * Each branch ignores its argument and returns a fixed value; for example
	 * typeConverter("T","TT","S","P").apply(someTemplate) yields "TT".
	 */
	public static <B> ThingTreeFunction<B> typeConverter(
			B thingMap,
			B templateMap,
			B shapeMap,
			B packageMap
	) {
		return new ThingTreeFunction<B>(
				t -> thingMap,
				tt -> templateMap,
				ts -> shapeMap,
				tp -> packageMap);
	}
	
	public static ThingTreeFunction<Boolean> typeFilter(
			boolean keepThing,
			boolean keepTemplate,
			boolean keepShape,
			boolean keepPackage
	) {
		return new ThingTreeFunction<Boolean>(
				t -> keepThing,
				tt -> keepTemplate,
				ts -> keepShape,
				tp -> keepPackage);
	}

	@Override
	public A apply(RootEntity t) {
		// Types are tested in this order and the first match wins; a null entity matches no
		// instanceof test and falls through to the null return, as does any other RootEntity kind.
		if(t instanceof Thing)
			return applyThing((Thing)t);
		if(t instanceof ThingTemplate)
			return applyTemplate((ThingTemplate)t);
		if(t instanceof ThingShape)
			return applyShape((ThingShape)t);
		if(t instanceof ThingPackage)
			return applyPackage((ThingPackage)t);
		return null;
	}
	
	/**
	 * Each branch is composed with andThen, so mapper runs on the branch result and the kind
	 * dispatch is unchanged.
	 */
	public <B> ThingTreeFunction<B> map(Function<A,B> mapper) {
		return new ThingTreeFunction<B>(
				_mapThing.andThen(mapper),
				_mapTemplate.andThen(mapper),
				_mapShape.andThen(mapper),
				_mapPackage.andThen(mapper));
	}
	
	/**
	 * Each branch runs this function's branch on the entity, hands the result to mapper to pick
	 * another ThingTreeFunction, then applies that function's branch of the same kind to the same
	 * entity.
	 */
	public <B> ThingTreeFunction<B> flatMap(Function<A, ThingTreeFunction<B>> mapper) {
		return new ThingTreeFunction<B>(
				t -> mapper.apply(_mapThing.apply(t)).applyThing(t),
				t -> mapper.apply(_mapTemplate.apply(t)).applyTemplate(t),
				t -> mapper.apply(_mapShape.apply(t)).applyShape(t),
				t -> mapper.apply(_mapPackage.apply(t)).applyPackage(t));
	}

}

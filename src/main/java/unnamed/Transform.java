/*
 * Moves IFC products within a model by offsetting their local placements, and moves the geometry
 * of spaces to match. do_thing is the entry point for one product. A spatial structure element
 * passes a combined origin to transformer, which calls do_thing again for each contained and
 * decomposing child, so the tree under it is walked depth first before the element's own placement
 * is overwritten. Other products only have the location of their 3D placement offset. Point
 * arithmetic goes through plus and minus, which build fresh points in the helper's target model
 * instead of editing existing ones.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.bimserver.emf.IfcModelInterfaceException;
import org.bimserver.models.ifc2x3tc1.IfcAxis2Placement3D;
import org.bimserver.models.ifc2x3tc1.IfcBoundingBox;
import org.bimserver.models.ifc2x3tc1.IfcCartesianPoint;
import org.bimserver.models.ifc2x3tc1.IfcConnectedFaceSet;
import org.bimserver.models.ifc2x3tc1.IfcDirection;
import org.bimserver.models.ifc2x3tc1.IfcFace;
import org.bimserver.models.ifc2x3tc1.IfcFaceBound;
import org.bimserver.models.ifc2x3tc1.IfcFacetedBrep;
import org.bimserver.models.ifc2x3tc1.IfcLocalPlacement;
import org.bimserver.models.ifc2x3tc1.IfcLoop;
import org.bimserver.models.ifc2x3tc1.IfcObjectDefinition;
import org.bimserver.models.ifc2x3tc1.IfcPlacement;
import org.bimserver.models.ifc2x3tc1.IfcPolyLoop;
import org.bimserver.models.ifc2x3tc1.IfcProduct;
import org.bimserver.models.ifc2x3tc1.IfcProductDefinitionShape;
import org.bimserver.models.ifc2x3tc1.IfcProductRepresentation;
import org.bimserver.models.ifc2x3tc1.IfcRelContainedInSpatialStructure;
import org.bimserver.models.ifc2x3tc1.IfcRelDecomposes;
import org.bimserver.models.ifc2x3tc1.IfcRepresentation;
import org.bimserver.models.ifc2x3tc1.IfcRepresentationItem;
import org.bimserver.models.ifc2x3tc1.IfcShapeAspect;
import org.bimserver.models.ifc2x3tc1.IfcShapeModel;
import org.bimserver.models.ifc2x3tc1.IfcShapeRepresentation;
import org.bimserver.models.ifc2x3tc1.IfcSpace;
import org.bimserver.models.ifc2x3tc1.IfcSpatialStructureElement;
import org.bimserver.plugins.ModelHelper;
import org.eclipse.emf.common.util.EList;

public class Transform {

    /**
     * Gives access to the target model, where plus, minus and translate add each new point they
     * create.
     */
    private ModelHelper modelHelper;

    public Transform(ModelHelper modelHelper) {
        this.modelHelper = modelHelper;
    }

    // Shifts the child's placement by origin_point. Spatial structure elements first pass the
    // shifted origin on to their contained and decomposing children, then take the given origin and axes.
    public Object do_thing(IfcProduct child, IfcCartesianPoint origin_point, IfcDirection x_axis, IfcDirection z_axis ) throws IfcModelInterfaceException {
         Object placement = null;
         IfcCartesianPoint old_origin_point;
         IfcDirection old_x_axis;
         IfcDirection old_z_axis;
         IfcCartesianPoint new_origin_point ;
         IfcDirection new_x_axis;
         IfcDirection new_z_axis;
         if (child instanceof IfcSpatialStructureElement){
            // Both casts throw a ClassCastException unless the product has a local placement whose
            // relative placement is a 3D axis placement.
            placement = IfcAxis2Placement3D.class.cast(IfcLocalPlacement.class.cast(child.getObjectPlacement()).getRelativePlacement());
            old_origin_point = IfcPlacement.class.cast(placement).getLocation();
            old_x_axis =  IfcAxis2Placement3D.class.cast(placement).getRefDirection();
            old_z_axis =  IfcAxis2Placement3D.class.cast(placement).getAxis();
            // Children are offset by the sum of the given origin and this element's old location.
            // For example, origin (5,0,0) and old location (1,2,0) give (6,2,0) to every child.
            new_origin_point = plus(origin_point, old_origin_point);
            new_x_axis = x_axis;
            new_z_axis = z_axis;
            transformer(IfcSpatialStructureElement.class.cast(child), new_origin_point,new_x_axis , new_z_axis );

            // Write the new placement once the children have been handled.
            IfcPlacement.class.cast(placement).setLocation(origin_point);
            // The element itself takes the given origin, not the summed one, together with the
            // given axes.
            IfcAxis2Placement3D.class.cast(placement).setAxis(z_axis);
            IfcAxis2Placement3D.class.cast(placement).setRefDirection(x_axis);
            // A space's shapes are moved by its old location minus the new origin, which is
            // (-4,2,0) with the numbers above. Every spatial element returns null here, because
            // do_bounding_box also returns null.
            placement = child instanceof IfcSpace ? do_bounding_box(IfcSpace.class.cast(child), minus(old_origin_point,origin_point)) : null;

        } else if (
                IfcLocalPlacement.class.cast(child.getObjectPlacement()).getRelativePlacement() instanceof
                        IfcAxis2Placement3D){
            // For a non-spatial product, the location becomes the origin plus the current
            // location, the axes are left untouched, and the placement is returned. A product
            // whose relative placement is of another kind is left unchanged and gives null.
            placement = IfcAxis2Placement3D.class.cast(IfcLocalPlacement.class.cast(child.getObjectPlacement()).getRelativePlacement());
            IfcCartesianPoint current_point =
                    plus(
                            origin_point,
                            IfcPlacement.class.cast(placement).getLocation());
            IfcPlacement.class.cast(placement).setLocation(current_point);
        }
         return placement;
    }
    // Moves the Brep and bounding box shapes of the space by delta.
    public Object do_bounding_box(IfcSpace space, IfcCartesianPoint delta) throws IfcModelInterfaceException {
        IfcProductRepresentation representation = space.getRepresentation();
        // Only the shape aspects are walked. A space without a product definition shape is left
        // unchanged.
        if (representation!=null && representation instanceof IfcProductDefinitionShape )
        {
            IfcProductDefinitionShape casted_representation= IfcProductDefinitionShape.class.cast(representation);
            List<IfcShapeAspect> aspects = casted_representation.getHasShapeAspects();
            for (IfcShapeAspect shapeAspect : aspects) {
                for(IfcShapeModel shape_representation: shapeAspect.getShapeRepresentations()) {
                    if (shape_representation instanceof IfcShapeRepresentation) {
                        String representation_type =
                                ((IfcShapeRepresentation) shape_representation).getRepresentationType();
                        // Representation types are matched by exact string, and any other type is
                        // skipped.
                        if (representation_type.equals("Brep")) {
                            transform_brep(shape_representation, delta);
                        } else if (representation_type.equals("BoundingBox")) {
                            for (IfcRepresentationItem item : ((IfcShapeRepresentation) shape_representation).getItems()) {
                                if (item instanceof IfcBoundingBox) {
                                    IfcBoundingBox bounds = IfcBoundingBox.class.cast(item);
                                    // Only the corner moves and the box's extents are kept, so the
                                    // box is translated, not resized.
                                    IfcCartesianPoint original_corner = bounds.getCorner();
                                    IfcCartesianPoint delta_added_corner = plus(original_corner, delta);
                                    bounds.setCorner(delta_added_corner);
                                }
                            }
                        }
                    }

                }
            }
        }
        return null;
        }



    /**
     * Adds delta to each point of each poly loop, across all bounds of all outer faces, in every
     * faceted Brep item of the representation. Other items and other loop kinds are skipped. The
     * outer shell must be a connected face set, or the cast throws.
     */
    public Object transform_brep(IfcShapeModel brep_container, IfcCartesianPoint delta) throws IfcModelInterfaceException {
        List<IfcRepresentationItem> brep_items = ((IfcRepresentation)brep_container).getItems();
        for (IfcRepresentationItem item : brep_items){
            if(item instanceof IfcFacetedBrep){
                IfcFacetedBrep brep = (IfcFacetedBrep)item;
                List<IfcFace> faces = ((IfcConnectedFaceSet) brep.getOuter()).getCfsFaces();
                for (IfcFace face : faces){
                    EList<IfcFaceBound> bounds =  face.getBounds();
                    for(IfcFaceBound bound : bounds){
                        IfcLoop bound_loop = bound.getBound();
                        if(bound_loop instanceof IfcPolyLoop){
                            IfcPolyLoop polyloop = IfcPolyLoop.class.cast(bound_loop);
                            EList<IfcCartesianPoint> polys = polyloop.getPolygon();
                            // The shifted points are collected first because polys is the loop's
                            // own list, so clearing it before reading would lose the points.
                            List<IfcCartesianPoint> delta_applied_polygon = new ArrayList<IfcCartesianPoint>(polys.size());
                            for (IfcCartesianPoint point: polys){
                                delta_applied_polygon.add(plus(point, delta));
                            }
                            // The loop is refilled in the same order with new point entities, so
                            // the old point objects keep their coordinates.
                            polyloop.getPolygon().clear();
                            polyloop.getPolygon().addAll(delta_applied_polygon);
                        }
                    }
                }
            }
        }
        return null;
    }

        /**
         * Applies do_thing to each product related to this element, first through containment and
         * then through decomposition, with the same origin and axes for all. Because do_thing
         * calls back here for spatial children, the whole nested structure is visited.
         */
        public Object transformer(IfcSpatialStructureElement entity, IfcCartesianPoint origin_point, IfcDirection x_axis, IfcDirection z_axis) throws IfcModelInterfaceException {
        // Elements contained in this spatial structure.
        EList<IfcRelContainedInSpatialStructure> containment_relations = entity.getContainsElements();
        for (IfcRelContainedInSpatialStructure containment : containment_relations) {
            EList<IfcProduct> children_elements = (
                    containment.getRelatedElements());
            for (IfcProduct child : children_elements) {
                do_thing(IfcProduct.class.cast(child), origin_point,x_axis, z_axis);
            }
        }

        // Objects this element decomposes into.
        EList<IfcRelDecomposes> decomposition_relations = entity.getIsDecomposedBy();
        for (IfcRelDecomposes decomposition : decomposition_relations) {
            EList<IfcObjectDefinition> children_elements = (
                    decomposition.getRelatedObjects());
            for (IfcObjectDefinition child : children_elements) {
                // Decomposed objects are cast to products, so a related object that is not a
                // product stops the walk with a ClassCastException.
                do_thing(IfcProduct.class.cast(child), origin_point,x_axis, z_axis);
            }
        }
        return null;
        }


    // Creates a new point offset by the given amounts; the original point is left unchanged.

    public IfcCartesianPoint translate(IfcCartesianPoint point, Double x, Double y, Double z) throws IfcModelInterfaceException {
        // Only the first three coordinates are read, so a point with fewer coordinates fails. The
        // new point is always three-dimensional.
        IfcCartesianPoint new_point = modelHelper.getTargetModel().createAndAdd(IfcCartesianPoint.class);
        new_point.setDim(3);
        new_point.getCoordinates().add(0, new Double(point.getCoordinates().get(0) +x));
        new_point.getCoordinates().add(1, new Double(point.getCoordinates().get(1) + y));
        new_point.getCoordinates().add(2, new Double(point.getCoordinates().get(2) + z));
        return new_point;
    }

    /**
     * Adds the inputs coordinate by coordinate into a new point in the target model, leaving both
     * inputs unchanged. For example, (1,2,0) plus (5,0,0) gives (6,2,0).
     */
    public IfcCartesianPoint plus(IfcCartesianPoint point1, IfcCartesianPoint point2) throws IfcModelInterfaceException {
        IfcCartesianPoint new_point = modelHelper.getTargetModel().createAndAdd(IfcCartesianPoint.class);
        new_point.setDim(3);
        new_point.getCoordinates().add(0, new Double(point1.getCoordinates().get(0) + point2.getCoordinates().get(0)));
        new_point.getCoordinates().add(1, new Double(point1.getCoordinates().get(1) + point2.getCoordinates().get(1)));
        new_point.getCoordinates().add(2, new Double(point1.getCoordinates().get(2) + point2.getCoordinates().get(2)));
        return new_point;
    }

    /**
     * Subtracts point2 from point1 coordinate by coordinate into a new point. For example, (1,2,0)
     * minus (5,0,0) gives (-4,2,0).
     */
    public IfcCartesianPoint minus(IfcCartesianPoint point1, IfcCartesianPoint point2) throws IfcModelInterfaceException {
        IfcCartesianPoint new_point = modelHelper.getTargetModel().createAndAdd(IfcCartesianPoint.class);
        new_point.setDim(3);
        new_point.getCoordinates().add(0, new Double(point1.getCoordinates().get(0) - point2.getCoordinates().get(0)));
        new_point.getCoordinates().add(1, new Double(point1.getCoordinates().get(1) - point2.getCoordinates().get(1)));
        new_point.getCoordinates().add(2, new Double(point1.getCoordinates().get(2) - point2.getCoordinates().get(2)));
        return new_point;
    }

    public void angles(IfcDirection vector1, IfcDirection vector2) {}
}

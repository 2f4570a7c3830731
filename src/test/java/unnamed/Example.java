/*
 * Builds a small IFC2x3 fixture in memory and hands it to a Transform: a storey holding a wall and
 * a space, where the space's shape aspect carries a bounding box. The constructor creates every
 * entity with createAndAdd, using placed, point and shape as builders, so all objects live in the
 * one model that the Transform's helper wraps. main reads a new storey origin from the command
 * line, prints the four locations, calls do_thing on the storey and prints them again. The tests
 * reuse the constructor and builders to make their own entities.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.HashMap;

import org.bimserver.emf.IfcModelInterface;
import org.bimserver.emf.IfcModelInterfaceException;
import org.bimserver.emf.MetaDataManager;
import org.bimserver.ifc.BasicIfcModel;
import org.bimserver.models.ifc2x3tc1.IfcAxis2Placement3D;
import org.bimserver.models.ifc2x3tc1.IfcBoundingBox;
import org.bimserver.models.ifc2x3tc1.IfcBuildingStorey;
import org.bimserver.models.ifc2x3tc1.IfcCartesianPoint;
import org.bimserver.models.ifc2x3tc1.IfcDirection;
import org.bimserver.models.ifc2x3tc1.IfcLocalPlacement;
import org.bimserver.models.ifc2x3tc1.IfcPlacement;
import org.bimserver.models.ifc2x3tc1.IfcProduct;
import org.bimserver.models.ifc2x3tc1.IfcProductDefinitionShape;
import org.bimserver.models.ifc2x3tc1.IfcRelAggregates;
import org.bimserver.models.ifc2x3tc1.IfcRelContainedInSpatialStructure;
import org.bimserver.models.ifc2x3tc1.IfcRepresentationItem;
import org.bimserver.models.ifc2x3tc1.IfcShapeAspect;
import org.bimserver.models.ifc2x3tc1.IfcShapeRepresentation;
import org.bimserver.models.ifc2x3tc1.IfcSpace;
import org.bimserver.models.ifc2x3tc1.IfcWall;
import org.bimserver.plugins.ModelHelper;

// Runs Transform as a BIMserver plug-in would: the ifc2x3tc1 schema, an in-memory model and a ModelHelper on it.
// Usage: Example x y z  -- moves a storey to the origin (x,y,z) and prints where its wall, space and box end up.
// The tests build their models with the same helpers.
public class Example {

    // The schema is read once; it writes its .exp files under target/.
    private static MetaDataManager metaDataManager;

    /**
     * Package-private so TransformTest can create entities in the same model and read the fixture
     * objects directly.
     */
    final IfcModelInterface model;
    final Transform transform;
    final IfcBuildingStorey storey;
    final IfcWall wall;
    final IfcSpace space;
    final IfcBoundingBox box;
    /**
     * Kept so that shape can append more representations after construction, as the first test
     * does with a Brep and a Curve2D outline.
     */
    private final IfcShapeAspect aspect;

    // A storey at (1,2,3) that contains a wall at (10,0,0) and aggregates a space at (5,5,0),
    // whose shape aspect holds a BoundingBox with its corner at (0,0,0).
    Example() throws IfcModelInterfaceException {
        // Set on first construction and then shared by every Example in the JVM, so each test
        // instance builds a fresh model without reading the schema again.
        if (metaDataManager == null) {
            metaDataManager = new MetaDataManager(Paths.get("target"));
            metaDataManager.init(true);
        }
        // Each Example gets its own empty model, so entities and size counts never carry over
        // between tests.
        model = new BasicIfcModel(metaDataManager.getPackageMetaData("ifc2x3tc1"), new HashMap<Integer, Long>());
        transform = new Transform(new ModelHelper(metaDataManager, model));
        storey = placed(IfcBuildingStorey.class, 1, 2, 3);
        wall = placed(IfcWall.class, 10, 0, 0);
        space = placed(IfcSpace.class, 5, 5, 0);
        // Containment links the wall to the storey, while the space below is linked by aggregation
        // instead, so both relation kinds appear in one fixture.
        IfcRelContainedInSpatialStructure contains = model.createAndAdd(IfcRelContainedInSpatialStructure.class);
        contains.getRelatedElements().add(wall);
        contains.setRelatingStructure(storey);
        IfcRelAggregates aggregates = model.createAndAdd(IfcRelAggregates.class);
        aggregates.getRelatedObjects().add(space);
        aggregates.setRelatingObject(storey);
        // The definition gets no representations of its own; the box is reachable only through the
        // aspect's shape representations.
        IfcProductDefinitionShape definition = model.createAndAdd(IfcProductDefinitionShape.class);
        space.setRepresentation(definition);
        aspect = model.createAndAdd(IfcShapeAspect.class);
        aspect.setPartOfProductDefinitionShape(definition);
        box = model.createAndAdd(IfcBoundingBox.class);
        box.setCorner(point(0, 0, 0));
        shape("BoundingBox", box);
    }

    <T extends IfcProduct> T placed(Class<T> type, double x, double y, double z) throws IfcModelInterfaceException {
        // Only a location is set, leaving Axis and RefDirection empty; the first test checks that
        // do_thing fills them for the storey.
        IfcAxis2Placement3D axes = model.createAndAdd(IfcAxis2Placement3D.class);
        axes.setLocation(point(x, y, z));
        IfcLocalPlacement placement = model.createAndAdd(IfcLocalPlacement.class);
        placement.setRelativePlacement(axes);
        T product = model.createAndAdd(type);
        product.setObjectPlacement(placement);
        return product;
    }

    // Adds a shape representation of the given type, holding the item, to the space's shape aspect.
    void shape(String type, IfcRepresentationItem item) throws IfcModelInterfaceException {
        IfcShapeRepresentation representation = model.createAndAdd(IfcShapeRepresentation.class);
        representation.setRepresentationType(type);
        representation.getItems().add(item);
        aspect.getShapeRepresentations().add(representation);
    }

    /**
     * Dim follows the argument count, so point(4, 5) yields the 2D point used by the 2D-placement
     * test.
     */
    IfcCartesianPoint point(double... coordinates) throws IfcModelInterfaceException {
        IfcCartesianPoint point = model.createAndAdd(IfcCartesianPoint.class);
        point.setDim(coordinates.length);
        for (double coordinate : coordinates) {
            point.getCoordinates().add(coordinate);
        }
        return point;
    }

    /**
     * Always exactly three ratios and no other attributes; the tests compare these objects by
     * identity, not by value.
     */
    IfcDirection direction(double x, double y, double z) throws IfcModelInterfaceException {
        IfcDirection direction = model.createAndAdd(IfcDirection.class);
        direction.getDirectionRatios().add(x);
        direction.getDirectionRatios().add(y);
        direction.getDirectionRatios().add(z);
        return direction;
    }

    /**
     * Unchecked casts: a product without an IfcLocalPlacement, or whose relative placement is not
     * an IfcPlacement, throws ClassCastException. A 2D axis placement still passes because it is
     * an IfcPlacement.
     */
    static IfcCartesianPoint location(IfcProduct product) {
        return ((IfcPlacement) ((IfcLocalPlacement) product.getObjectPlacement()).getRelativePlacement()).getLocation();
    }

    /**
     * Prints the raw coordinate lists, padded so the before and after lines align by label.
     */
    void print(String when) {
        System.out.println(when + " storey " + location(storey).getCoordinates());
        System.out.println(when + " wall   " + location(wall).getCoordinates());
        System.out.println(when + " space  " + location(space).getCoordinates());
        System.out.println(when + " box    " + box.getCorner().getCoordinates());
    }

    public static void main(String[] args) throws Exception {
        Example example = new Example();
        // Needs three numeric arguments: fewer throws ArrayIndexOutOfBoundsException and
        // non-numbers throw NumberFormatException. The origin point is itself added to the model.
        IfcCartesianPoint origin = example.point(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        example.print("before");
        // X is passed third and Z fourth; the first test shows they become the storey's
        // RefDirection and Axis respectively.
        example.transform.do_thing(example.storey, origin, example.direction(1, 0, 0), example.direction(0, 0, 1));
        example.print("after ");
    }
}

/*
 * Pins the behaviour of Transform against the Example fixture, with a fresh Example per test
 * because JUnit creates a new instance for each test method. One test moves the storey and checks
 * the contained wall, the aggregated space and the space's shape coordinates. One checks do_thing
 * on a product with a 3D and then a 2D placement, and one checks do_bounding_box on a space with
 * no representation. The last checks that plus, minus and translate return new 3D points added to
 * the model without touching their inputs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bimserver.models.ifc2x3tc1.IfcAxis2Placement2D;
import org.bimserver.models.ifc2x3tc1.IfcAxis2Placement3D;
import org.bimserver.models.ifc2x3tc1.IfcBoundingBox;
import org.bimserver.models.ifc2x3tc1.IfcCartesianPoint;
import org.bimserver.models.ifc2x3tc1.IfcClosedShell;
import org.bimserver.models.ifc2x3tc1.IfcDirection;
import org.bimserver.models.ifc2x3tc1.IfcFace;
import org.bimserver.models.ifc2x3tc1.IfcFaceOuterBound;
import org.bimserver.models.ifc2x3tc1.IfcFacetedBrep;
import org.bimserver.models.ifc2x3tc1.IfcLocalPlacement;
import org.bimserver.models.ifc2x3tc1.IfcPolyLoop;
import org.bimserver.models.ifc2x3tc1.IfcSpace;
import org.junit.Test;

public class TransformTest {

    private final Example example;

    public TransformTest() throws Exception {
        example = new Example();
    }

    /**
     * Compares with List.equals on boxed doubles, so matching is exact with no tolerance, the
     * coordinate count must match, and Double.equals tells -0.0 from 0.0.
     */
    private static void assertAt(IfcCartesianPoint point, double... coordinates) {
        assertEquals(Arrays.asList(Arrays.stream(coordinates).boxed().toArray()), point.getCoordinates());
    }

    @Test
    public void replacesStoreyAndMovesWhatItHoldsAndTheSpaceShapes() throws Exception {
        // A one-triangle faceted Brep filed under representation type "Brep", whose loop points
        // are expected to move with the box.
        IfcPolyLoop loop = example.model.createAndAdd(IfcPolyLoop.class);
        loop.getPolygon().addAll(Arrays.asList(example.point(0, 0, 0), example.point(4, 0, 0), example.point(4, 3, 0)));
        IfcFaceOuterBound bound = example.model.createAndAdd(IfcFaceOuterBound.class);
        bound.setBound(loop);
        IfcFace face = example.model.createAndAdd(IfcFace.class);
        face.getBounds().add(bound);
        IfcClosedShell shell = example.model.createAndAdd(IfcClosedShell.class);
        shell.getCfsFaces().add(face);
        IfcFacetedBrep brep = example.model.createAndAdd(IfcFacetedBrep.class);
        brep.setOuter(shell);
        example.shape("Brep", brep);
        // A second box under type "Curve2D"; the final assertion expects it left at the origin,
        // while the Brep and BoundingBox shapes do move.
        IfcBoundingBox outline = example.model.createAndAdd(IfcBoundingBox.class);
        outline.setCorner(example.point(0, 0, 0));
        example.shape("Curve2D", outline);
        IfcDirection x_axis = example.direction(1, 0, 0);
        IfcDirection z_axis = example.direction(0, 0, 1);

        // Moving the storey to (100,200,300) returns null.
        assertNull(example.transform.do_thing(example.storey, example.point(100, 200, 300), x_axis, z_axis));

        IfcAxis2Placement3D storey = (IfcAxis2Placement3D) ((IfcLocalPlacement) example.storey.getObjectPlacement()).getRelativePlacement();
        assertAt(storey.getLocation(), 100, 200, 300);
        // Identity checks: the given direction objects are installed as they are, not copied.
        assertSame(x_axis, storey.getRefDirection());
        assertSame(z_axis, storey.getAxis());
        // The wall shifts by (101,202,303) from (10,0,0), and the space by (96,197,303) from
        // (5,5,0).
        assertAt(Example.location(example.wall), 111, 202, 303);
        assertAt(Example.location(example.space), 101, 202, 303);
        // Shape points shift by (-96,-197,-303), which is the space's old location (5,5,0) minus
        // its new one (101,202,303); for example, (4,3,0) becomes (-92,-194,-303).
        assertAt(example.box.getCorner(), -96, -197, -303);
        assertAt(loop.getPolygon().get(0), -96, -197, -303);
        assertAt(loop.getPolygon().get(1), -92, -197, -303);
        assertAt(loop.getPolygon().get(2), -92, -194, -303);
        assertAt(outline.getCorner(), 0, 0, 0);
    }

    @Test
    public void shiftsAPlainProductOnlyWhenItsPlacementIs3D() throws Exception {
        IfcLocalPlacement placement = (IfcLocalPlacement) example.wall.getObjectPlacement();
        // With a 3D placement, do_thing adds the point to the location, so (10,0,0) plus (1,2,3)
        // gives (11,2,3), and it returns that same placement object.
        assertSame(placement.getRelativePlacement(), example.transform.do_thing(example.wall, example.point(1, 2, 3), null, null));
        assertAt(Example.location(example.wall), 11, 2, 3);

        // With a 2D placement swapped in, the same call returns null and the 2D location stays
        // (4,5).
        IfcAxis2Placement2D flat = example.model.createAndAdd(IfcAxis2Placement2D.class);
        flat.setLocation(example.point(4, 5));
        placement.setRelativePlacement(flat);
        assertNull(example.transform.do_thing(example.wall, example.point(1, 2, 3), null, null));
        assertAt(flat.getLocation(), 4, 5);
    }

    @Test
    public void leavesASpaceWithoutRepresentationAlone() throws Exception {
        IfcSpace bare = example.model.createAndAdd(IfcSpace.class);
        IfcCartesianPoint delta = example.point(1, 2, 3);
        // Records the model size before the call, to show afterwards that nothing was created.
        long size = example.model.size();
        assertNull(example.transform.do_bounding_box(bare, delta));
        assertNull(bare.getRepresentation());
        assertEquals(size, example.model.size());
    }

    @Test
    public void addsSubtractsAndTranslatesIntoNewPoints() throws Exception {
        IfcCartesianPoint a = example.point(1, 2, 3);
        IfcCartesianPoint b = example.point(10, 20, 30);
        IfcCartesianPoint sum = example.transform.plus(a, b);
        IfcCartesianPoint difference = example.transform.minus(a, b);
        // translate adds the three offsets: (1,2,3) plus (0.5,-1,2) gives (1.5,1,5).
        IfcCartesianPoint moved = example.transform.translate(a, 0.5, -1.0, 2.0);
        assertAt(sum, 11, 22, 33);
        assertAt(difference, -9, -18, -27);
        assertAt(moved, 1.5, 1, 5);
        // Each result must be a 3D point registered in the same model.
        for (IfcCartesianPoint result : Arrays.asList(sum, difference, moved)) {
            assertEquals(3, result.getDim());
            assertTrue(example.model.contains(result));
        }
        // The inputs keep their coordinates, so the results are new points rather than changed
        // arguments.
        assertAt(a, 1, 2, 3);
        assertAt(b, 10, 20, 30);
    }
}

/*
 * Unwraps a 2-D phase image stored as a flat array of width*height values by adding a whole
 * multiple of 2π to each pixel. The constructor does all the work: it makes each pixel its own
 * group, scores each pixel by how smooth the wrapped phase is around it, and builds one edge per
 * pair of neighbouring pixels carrying the 2π jump between them. It then sorts the edges by score
 * and merges groups along them in that order. Finally it adds 2π times each pixel's accumulated
 * increment to the image, writing into the caller's array.
 */
package lanvaVio;

import binaryMatrixFile.BinaryMatrixFile;

import midaRen.MidaRen;

public class PhaseUnwrap2D {
    /**
     * One per pixel; pixels of a group form a singly linked list through next, starting at head,
     * and only the head's last and number_of_pixels_in_group are kept current.
     */
    private class PixelInfo {
        int increment;
        int number_of_pixels_in_group;
        double reliability;
        PixelInfo head;
        PixelInfo last;
        PixelInfo next;
    }
    
    /**
     * A link between two neighbouring pixel indices, scored by the sum of their reliabilities,
     * with the wrap count found by find_wrap from pointer_1 to pointer_2.
     */
    private class EdgeInfo {
        double reliab;
        int pointer_1, pointer_2;
        int increment;
    }

    private boolean x_connectivity, y_connectivity;
    private int image_width;
    private int image_height;
    /**
     * Next free slot in edges; horizontalEDGEs fills from zero and verticalEDGEs continues from
     * this value, so horizontal must run first.
     */
    private int	edges_counter	= 0;
    private int	No_of_Edges		= 0;
    private PixelInfo[] pixels;
    private EdgeInfo[] edges;
    private double[] img;
    
    
    /**
     * Median-of-three pivot that is always strictly greater than some value in the range, so
     * partition leaves both sides non-empty; NaN tells quicker_sort to stop on this range.
     */
    private final double find_pivot (final EdgeInfo[] edges, int left, int right) {
        int a = left;
        int b = left + (right - left)/2;
        int c = right;

        // order a, b, c by reliability
        if (edges[a].reliab > edges[b].reliab) {
            final int t = a;
            a = b;
            b = t;
        }
        if (edges[a].reliab > edges[c].reliab) {
            final int t = a;
            a = c;
            c = t;
        }
        if (edges[b].reliab > edges[c].reliab) {
            final int t = b;
            b = c;
            c = t;
        }
        // After the swaps reliab[a] <= reliab[b] <= reliab[c]; the smallest value above the
        // minimum among the three is returned.
        if (edges[a].reliab < edges[b].reliab) {
            return edges[b].reliab;
        }
        if (edges[b].reliab < edges[c].reliab) {
            return edges[c].reliab;
        }
        // All three samples are equal, so the first two elements decide; if they are also equal
        // the range is left as it is.
        final int p = left + 1;
        if (p <= right) {
            if (edges[p].reliab != edges[left].reliab) {
                return (edges[p].reliab<edges[left].reliab)
                    ? edges[left].reliab : edges[p].reliab;
                }
            return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Moves values below the pivot to the front and returns the first index holding a value >=
     * pivot. Both inner scans stop because the pivot exceeds some value and equals another.
     * Example: reliab [3,1,2] with pivot 2 becomes [1,3,2], and 1 is returned.
     */
    private final int partition (final EdgeInfo[] edges, int left, int right, final double pivot) {
        while (left <= right) {
            while (edges[left].reliab < pivot) {
                left++;
            }
            while (edges[right].reliab >= pivot) {
                right--;
            }
            if (left < right) {
                EdgeInfo tmp = edges[left];
                edges[left] = edges[right];
                edges[right] = tmp;
                left++;
                right--;
            }
        }
        return left;
    }

    /**
     * Recursive ascending sort by reliab; with [3,1,2] the pivot is 2, partition returns 1, and
     * the ranges (0,0) and (1,2) are then sorted.
     */
    private final void quicker_sort (final EdgeInfo[] edges, final int left, final int right) {
        final double pivot = find_pivot (edges, left, right);
        if (!Double.isNaN (pivot)) {
            final int p = partition (edges, left, right, pivot);
            quicker_sort (edges, left, p-1);
            quicker_sort (edges, p, right);
        }
    }

    private final void initialisePIXELs() {
        int pixelIndex = 0;
            // every pixel starts as its own group
        for (int i = 0; i < image_height; i++) {
            for (int j = 0; j < image_width; j++) {
                // initialisation
                this.pixels[pixelIndex] = new PixelInfo();
                this.pixels[pixelIndex].increment                 = 0;
                this.pixels[pixelIndex].number_of_pixels_in_group = 1;
                // Pixels that calculate_reliability does not score keep this large value, distinct
                // for each pixel, so edges touching them sort after scored edges.
                this.pixels[pixelIndex].reliability               = 9999999.0 + pixelIndex;
                this.pixels[pixelIndex].head                      = this.pixels[pixelIndex];
                this.pixels[pixelIndex].last                      = this.pixels[pixelIndex];
                this.pixels[pixelIndex].next                      = null;

                pixelIndex++;
            }
        }
    }

    /**
     * Shifts by 2π at most once, e.g. 4.0 becomes 4.0 - 2π ≈ -2.28; a value beyond ±3π stays
     * outside [-π, π].
     */
    private final double wrap (final double pixel_value) {
        final double wrapped_pixel_value;
        if (pixel_value > Math.PI) {
            wrapped_pixel_value = pixel_value - 2*Math.PI;
        } else if (pixel_value < -Math.PI) {
            wrapped_pixel_value = pixel_value + 2*Math.PI;
        } else {
            wrapped_pixel_value = pixel_value;
        }

        return wrapped_pixel_value;
    }

    /**
     * Counts the 2π jump from left to right, e.g. left 3.0 and right -3.0 differ by 6 > π, giving
     * -1.
     */
    private final int find_wrap (final double pixelL_value, final double pixelR_value) {
        int wrap_value;
        final double difference;

        difference = pixelL_value - pixelR_value;

        if (difference > Math.PI) {
            wrap_value = -1;
        } else if (difference < -Math.PI) {
            wrap_value = 1;
        } else {
            wrap_value = 0;
        }

        return wrap_value;
    }

    /**
     * Scores each pixel by the sum of squared second differences of the wrapped phase along four
     * directions; a lower score means a smoother neighbourhood. pixel_index and WIindex always
     * move together, because pixels and img share the same layout.
     */
    private final void calculate_reliability () {
        // now rescan the pixes and establish the reliability by summing the magnitude of the second differences
        // Calculate reliability of pixels except boundaries
        int	pixel_index = image_width + 1;
        int WIindex = image_width + 1;
        for (int i = 1; i < image_height - 1; i++) {
            for (int j = 1; j < image_width - 1; j++) {
                final double H = wrap (img[WIindex - 1]             - img[WIindex]) - wrap (img[WIindex] - img[WIindex + 1]);
                final double V = wrap (img[WIindex - image_width]     - img[WIindex]) - wrap (img[WIindex] - img[WIindex + image_width]);
                final double D1 = wrap (img[WIindex - (image_width + 1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex + (image_width + 1)]);
                // The ±(image_width - 1) offsets reach the up-right and down-left diagonal
                // neighbours.
                final double D2 = wrap (img[WIindex - (image_width - 1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex + (image_width - 1)]);

                pixels[pixel_index].reliability = H*H + V*V + D1*D1 + D2*D2;

                pixel_index++;
                WIindex++;
            }

                // Jumps from the last interior pixel of a row past two border columns to column 1
                // of the next row.
                pixel_index += 2;
                WIindex += 2;
        }

        // if x-connectivity is selected then calculate reliability of left-most and right-most boundaries
        if (x_connectivity) {
            // Left column, rows 1 to height-2; its left neighbours are taken from the right end of
            // the same row, which is index + image_width - 1.
            pixel_index = image_width;
            WIindex = image_width;
            for (int i = 1; i < image_height - 1; i++) {
                final double H = wrap (img[WIindex + image_width - 1] - img[WIindex]) - wrap (img[WIindex] - img[WIindex + 1]);
                final double V = wrap (img[WIindex - image_width]     - img[WIindex]) - wrap (img[WIindex] - img[WIindex + image_width]);
                final double D1 = wrap (img[WIindex - 1]             - img[WIindex]) - wrap (img[WIindex] - img[WIindex + (image_width + 1)]);
                final double D2 = wrap (img[WIindex - (image_width - 1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex +2*image_width- 1]);

                pixels[pixel_index].reliability = H*H + V*V + D1*D1 + D2*D2;

                pixel_index += image_width;
                WIindex	+= image_width;
            }

            // Right column; its right neighbours come from the left end of the same row, which is
            // index - (image_width - 1).
            pixel_index = 2*image_width-1;
            WIindex = 2*image_width-1;
            for (int i = 1 ; i < image_height - 1; i++) {
                final double H = wrap (img[WIindex - 1]             - img[WIindex]) - wrap (img[WIindex] - img[WIindex -(image_width-1)]);
                final double V = wrap (img[WIindex - image_width]     - img[WIindex]) - wrap (img[WIindex] - img[WIindex +image_width]);
                final double D1 = wrap (img[WIindex - (image_width+1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex + 1]);
                final double D2 = wrap (img[WIindex - 2*image_width+1] - img[WIindex]) - wrap (img[WIindex] - img[WIindex +(image_width-1)]);

                pixels[pixel_index].reliability = H*H + V*V + D1*D1 + D2*D2;

                pixel_index += image_width;
                WIindex	+= image_width;
            }
        }

        // if y-connectivity is selcted then calculate reliability of top and bottom boundaries
        if (y_connectivity) {
            // Top row, columns 1 to width-2; its upward neighbours come from the bottom row at
            // index + image_width*(image_height-1). Corner pixels are scored in neither pass.
            pixel_index = 1;
            WIindex = 1;
            for (int i = 1 ; i < image_width - 1; i++) {
                final double H = wrap (img[WIindex - 1]                        -img[WIindex]) - wrap (img[WIindex] - img[WIindex + 1]);
                final double V = wrap (img[WIindex + image_width*(image_height-1)] -img[WIindex]) - wrap (img[WIindex] - img[WIindex + image_width]);
                final double D1 = wrap (img[WIindex + image_width*(image_height-1)-1] -img[WIindex]) - wrap (img[WIindex] - img[WIindex + (image_width+1)]);
                final double D2 = wrap (img[WIindex + image_width*(image_height-1)+1] -img[WIindex]) - wrap (img[WIindex] - img[WIindex + (image_width-1)]);

                pixels[pixel_index].reliability = H*H + V*V + D1*D1 + D2*D2;

                pixel_index++;
                WIindex++;
            }

            // Bottom row; its downward neighbours come from the top row,
            // image_width*(image_height-1) entries back.
            pixel_index = (image_height-1)*image_width+1;
            WIindex = (image_height-1)*image_width+1;
            for (int i = 1 ; i < image_width - 1; i++) {
                final double  H = wrap (img[WIindex - 1]             - img[WIindex]) - wrap (img[WIindex] - img[WIindex + 1]);
                final double  V = wrap (img[WIindex - image_width]     - img[WIindex]) - wrap (img[WIindex] - img[WIindex - (image_height-1)*image_width]);
                final double D1 = wrap (img[WIindex - (image_width+1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex - (image_height-1)*image_width+1]);
                final double D2 = wrap (img[WIindex - (image_width-1)] - img[WIindex]) - wrap (img[WIindex] - img[WIindex - (image_height-1)*image_width-1]);

                pixels[pixel_index].reliability = H*H + V*V + D1*D1 + D2*D2;

                pixel_index++;
                WIindex++;
            }
        }
    } // End of reliability calculation

    // First scan pixels horizontally
    private final void horizontalEDGEs () {
        // Adds image_height*(image_width-1) edges between each pixel and its right neighbour. With
        // x_connectivity it adds image_height more, one per row.
        int	edge_index = 0;
        int	pixel_index = 0;

        // horizontal edges
        for (int i = 0; i < image_height; i++) {
            for (int j = 0; j < image_width - 1; j++) {
                EdgeInfo oneEdge = new EdgeInfo();
                edges[edge_index] = oneEdge;
                oneEdge.pointer_1  = pixel_index;
                oneEdge.pointer_2  = pixel_index + 1;
                oneEdge.reliab     = pixels[pixel_index].reliability + pixels[pixel_index+1].reliability;
                oneEdge.increment  = find_wrap (img[pixel_index], img[pixel_index + 1]);

                pixel_index++;
                edge_index++;
                edges_counter++;
            }

                // Skips the last column, which has no right neighbour inside its row.
                pixel_index++;
        }

        // if x-connectivity is selcted then add the edges between the left-most and right-most boundaries
        if (x_connectivity) {
            // Joins the last pixel of each row to the first pixel of that same row.
            pixel_index = image_width - 1;
            for (int i = 0 ; i < image_height; i++) {
                EdgeInfo oneEdge = new EdgeInfo();
                edges[edge_index] = oneEdge;
                oneEdge.pointer_1  = pixel_index;
                oneEdge.pointer_2  = pixel_index - image_width + 1;
                oneEdge.reliab     = pixels[pixel_index].reliability + pixels[pixel_index-image_width+1].reliability;
                oneEdge.increment  = find_wrap (img[pixel_index], img[pixel_index - image_width + 1]);

                pixel_index	+= image_width;
                edge_index++;
                edges_counter++;
            }
        }
    }

    /**
     * Adds (image_height-1)*image_width edges between each pixel and the pixel below it, plus
     * image_width more with y_connectivity. Together with the horizontal edges this fills exactly
     * No_of_Edges slots.
     */
    private final void verticalEDGEs () {
        int pixel_index = 0;
        int edge_index = edges_counter;

        for (int i = 0 ; i < image_height - 1; i++) {
            for (int j = 0; j < image_width; j++) {
                EdgeInfo oneEdge = new EdgeInfo();
                edges[edge_index] = oneEdge;
                oneEdge.pointer_1  = pixel_index;
                oneEdge.pointer_2  = pixel_index + image_width;
                oneEdge.reliab     = pixels[pixel_index].reliability + pixels[pixel_index + image_width].reliability;
                oneEdge.increment  = find_wrap (img[pixel_index], img[pixel_index + image_width]);

                pixel_index++;
                edge_index++;
                edges_counter++;
            }
        }

        // if y-connectivity is selcted then add the edges between the top and bottom boundaries
        if (y_connectivity) {
            // Joins each bottom-row pixel to the top-row pixel in the same column.
            pixel_index = image_width * (image_height-1);
            for (int i = 0 ; i < image_width; i++) {
                EdgeInfo oneEdge = new EdgeInfo();
                edges[edge_index] = oneEdge;
                oneEdge.pointer_1  = pixel_index;
                oneEdge.pointer_2  = pixel_index-image_width*(image_height-1);
                oneEdge.reliab     = pixels[pixel_index].reliability+pixels[pixel_index-image_width*(image_height-1)].reliability;
                oneEdge.increment  = find_wrap (img[pixel_index], img[pixel_index - image_width*(image_height-1)]);

                pixel_index++;
                edge_index++;
                edges_counter++;
            }
        }
    }

    // gather PIXELs by assebmling the pixels in pairs with respect to the direction of edges to grow GROUPs
    private final void gatherPIXELs () {
        // Walks the edges in sorted order, most reliable first, and merges the two pixels' groups.
        // It keeps increment(pointer_2) = increment(pointer_1) - edge increment inside every
        // group.
        int	pointer_edge = 0;
        for (int k = 0; k < No_of_Edges; k++) {
            final int PIXEL1 = edges[pointer_edge].pointer_1;
            final int PIXEL2 = edges[pointer_edge].pointer_2;
                // Pixels already in one group are skipped, so the first edge that reaches a group
                // decides its offset.
                if (pixels[PIXEL2].head != pixels[PIXEL1].head) {
                    // A pixel that is its own head with no next is a single-pixel group; the head
                    // test is needed because a group's tail also has next == null.
                    if (pixels[PIXEL2].next == null && pixels[PIXEL2].head == pixels[PIXEL2]) {
                        pixels[PIXEL1].head.last.next = pixels[PIXEL2];
                        pixels[PIXEL1].head.last      = pixels[PIXEL2];
                        pixels[PIXEL1].head.number_of_pixels_in_group++;
                        pixels[PIXEL2].head           = pixels[PIXEL1].head;
                        // Example: pixel 1 = 3.0 with increment 0 and pixel 2 = -3.0 give an edge
                        // increment of -1, so pixel 2 gets 1 and unwraps to -3.0 + 2π ≈ 3.28.
                        pixels[PIXEL2].increment      = pixels[PIXEL1].increment - edges[pointer_edge].increment;

                    } else if (pixels[PIXEL1].next == null && pixels[PIXEL1].head == pixels[PIXEL1]) {
                        pixels[PIXEL2].head.last.next = pixels[PIXEL1];
                        pixels[PIXEL2].head.last      = pixels[PIXEL1];
                        pixels[PIXEL2].head.number_of_pixels_in_group++;
                        pixels[PIXEL1].head           = pixels[PIXEL2].head;
                        // Same relation solved for pointer_1.
                        pixels[PIXEL1].increment      = pixels[PIXEL2].increment + edges[pointer_edge].increment;

                    } else {
                        PixelInfo	group1	= pixels[PIXEL1].head;
                        PixelInfo	group2	= pixels[PIXEL2].head;

                        // The smaller group is appended to the larger; on equal sizes group1 goes
                        // under group2.
                        if (group1.number_of_pixels_in_group > group2.number_of_pixels_in_group) {
                            group1.last.next = group2;
                            group1.last      = group2.last;

                            group1.number_of_pixels_in_group += group2.number_of_pixels_in_group;
                            // One shift applied to every member of the absorbed group, so the edge
                            // relation holds while offsets within that group keep their
                            // differences.
                            final int	incremento = pixels[PIXEL1].increment - edges[pointer_edge].increment - pixels[PIXEL2].increment;
                            while (group2 != null) {
                                group2.head = group1;
                                group2.increment += incremento;
                                group2	= group2.next;
                            }

                        } else {
                            group2.last.next = group1;
                            group2.last      = group1.last;
                            group2.number_of_pixels_in_group += group1.number_of_pixels_in_group;

                            // Mirror of the shift above, taking group2 as fixed.
                            final int incremento = pixels[PIXEL2].increment + edges[pointer_edge].increment - pixels[PIXEL1].increment;

                            while (group1 != null) {
                                group1.head = group2;
                                group1.increment += incremento;
                                group1	= group1.next;
                            }
                        }
                    }
                }
                pointer_edge++;
            }
    }


    // add the increament to the pixels and save the image
    private final void applyUnwrap () {
        final int image_size = image_width*image_height;

        for (int i = 0; i < image_size; i++) {
            // Writes into the caller's array, since img is the same reference that was passed in.
            img[i] += 2*Math.PI*pixels[i].increment;
        }
    }

    /**
     * img must hold at least width*height values; it is changed in place during construction.
     */
    public PhaseUnwrap2D (double[] img, int width, int height, boolean x_connectivity, boolean y_connectivity) {
        final int image_size;
        this.image_width = width;
        this.image_height = height;

        this.x_connectivity = x_connectivity;
        this.y_connectivity = y_connectivity;
        this.img = img;
        image_size = image_height * image_width;
        
        if (!x_connectivity && !y_connectivity) {
            // Example: width 3 and height 2 give 2*2 + 1*3 = 7 edges; with both connectivities the
            // count becomes 6 + 6 = 12.
            No_of_Edges = (image_width - 1) * image_height + (image_height- 1) * image_width;
        }
        else if (x_connectivity && !y_connectivity) {
            No_of_Edges = image_width * image_height + (image_height-1) * image_width;
        }
        else if (!x_connectivity && y_connectivity) {
            No_of_Edges = (image_width - 1) * image_height + image_height * image_width;
        }
        else {
            No_of_Edges = image_width * image_height + image_height * image_width;
        }
        
        pixels = new PixelInfo[image_size];
        edges  = new EdgeInfo[No_of_Edges];        

        // The order matters: reliability needs the pixel objects, the edges read reliability, the
        // sort must precede the merging, and the merging sets the increments that are then
        // applied.
        this.initialisePIXELs ();
        this.calculate_reliability ();
        this.horizontalEDGEs ();
        this.verticalEDGEs ();
        this.quicker_sort (edges, 0, No_of_Edges - 1);
        this.gatherPIXELs ();
        this.applyUnwrap ();
    }
    
    public double[] getImage () {
        return img;
    }
    
    /**
     * Returns the same array it was given, now unwrapped.
     */
    public static double[] unwrap (double[] img, int width, int height, boolean x_connectivity, boolean y_connectivity) {
        return (new PhaseUnwrap2D (img, width, height, x_connectivity, y_connectivity)).getImage ();
    }
    
    public static void main (String[] args) {
        // Loads a test matrix, treats its row count as height and column count as width, unwraps
        // it with both connectivities and writes the result.
        final double[][] img = BinaryMatrixFile.mustLoad ("csrc/phaseUnwrap2D/wrapped-test.bin", false);
        final int h = img.length;
        final int w = img[0].length;
        final double[] wrapped = MidaRen.flatten (img);
        final double[] unwrapped = unwrap (wrapped, w, h, true, true);
        BinaryMatrixFile.mustWrite ("csrc/phaseUnwrap2D/unwrapped-checkJava.bin", MidaRen.unflatten (unwrapped, h, w), false);
    }
}

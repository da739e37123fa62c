/*
 * Builds a small property tree and checks that findMatchingChild resolves a plain name to a direct
 * child and a dotted name level by level, returning null when any segment has no match.
 */
package com.ti.ccstudio.core.tests;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ti.ccstudio.core.properties.BooleanProperty;
import com.ti.ccstudio.core.properties.LongProperty;
import com.ti.ccstudio.core.properties.Property;

import org.junit.jupiter.api.Test;

/** Property trees. */
public class PropertyTest {

    @Test
    public void dottedNameFindsTheGrandchild() {
        Property root = new Property(null, "root", null);
        Property board = new BooleanProperty("root", "board", true, "", true, false);
        Property clock = new LongProperty("board", "clock", LongProperty.DisplayFormat.HEX, 16L, null, "", true, false);
        Property boards = new Property(root, "boards", null);
        root.addChild(board);
        root.addChild(boards);
        board.addChild(clock);

        assertSame(board, root.findMatchingChild("board"));
        assertSame(clock, root.findMatchingChild("board.clock"));
        // "boards" shares the prefix "board" yet matches only itself, so names must match in full.
        assertSame(boards, root.findMatchingChild("boards"));
        assertNull(root.findMatchingChild("cpu"));
        // The first segment matches board, but board has no child speed, so the lookup gives null.
        assertNull(root.findMatchingChild("board.speed"));
    }
}

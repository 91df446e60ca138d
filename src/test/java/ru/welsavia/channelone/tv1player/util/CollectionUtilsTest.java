package ru.welsavia.channelone.tv1player.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class CollectionUtilsTest {

    @Test
    public void validListKeepsNonBlankValuesSingleFirstWithoutDuplicates() {
        assertEquals(List.of("a", "b"), CollectionUtils.createValidList("a", List.of(" ", "b", "a")));
        assertEquals(List.of("b"), CollectionUtils.createValidList("", List.of("b")));
        assertEquals(List.of(), CollectionUtils.createValidList(null, null));
    }
}

/*
 * Covers the data utilities. Chains pipelines are checked by their results. Java source from
 * JavaSourceBuilder is compiled with the system compiler and loaded. DataTransform copies fields
 * between maps and objects, and DataClass implements an interface whose setters carry validation
 * annotations. GroupList and ListGroup are checked as ordered multi-value maps.
 */
package com.fast.data;

import com.fast.chain.Chains;
import com.fast.code.JavaSourceBuilder;
import com.fast.code.SourceBuilder;
import com.fast.data.as.VerfifyNull;
import com.fast.data.as.VerifyRegex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DataTest
{
    @Test
    void chainOperationsGiveTheirResults()
    {
        List<Integer> list = List.of(5, 3, 8, 1, 9, 2);
        assertEquals(List.of(10, 6, 16, 2, 18, 4), Chains.of(list).map(i -> i * 2).toList());
        assertEquals(List.of(8, 2), Chains.of(list).filter(i -> i % 2 == 0).toList());
        // Sorting gives 1,2,3,5,8,9, and limit(3) keeps 1,2,3.
        assertEquals(List.of(1, 2, 3), Chains.of(list).sorted(Comparator.naturalOrder()).limit(3).toList());
        // Skipping the first three of 5,3,8,1,9,2 leaves 1,9,2.
        assertEquals(List.of(1, 9, 2), Chains.of(list).skip(3).toList());
        assertEquals(1, Chains.of(list).min(Comparator.naturalOrder()).get());
        assertEquals(9, Chains.of(list).max(Comparator.naturalOrder()).get());
        // The first element over 7 in source order is 8, not 9.
        assertEquals(8, Chains.of(list).filter(i -> i > 7).first().get());
        assertEquals(List.of(5, 8), Chains.of(list).filter(i -> i > 4).limit(2).toList());
        // Starting from 0, each element maps to itself and is summed: 5+3+8+1+9+2 = 28.
        assertEquals(28, (int) Chains.of(list).reduce(0, i -> i, Integer::sum));
        // Each element becomes a pair, giving 5,5,3,3, and limit(3) cuts it to 5,5,3.
        assertEquals(List.of(5, 5, 3), Chains.of(5, 3).flatMap(i -> Chains.of(i, i)).limit(3).toList());
        Map<Boolean, List<Integer>> groups = new HashMap<>();
        // Each group keeps the source order of its members: true gives 5,8,9 and false gives
        // 3,1,2.
        Chains.of(list).groupBy(i -> i > 4).foreach(g -> groups.put(g.getKey(), g.toList()));
        assertEquals(Map.of(true, List.of(5, 8, 9), false, List.of(3, 1, 2)), groups);
    }

    @Test
    void javaSourceCompiles(@TempDir File dir) throws Exception
    {
        // With writable(false), label gets no setter, while x keeps setX.
        SourceBuilder.ClassInfo info = new JavaSourceBuilder().create().name("Point")
                .proerty("x", int.class).proerty("label", String.class, p -> p.writable(false));
        File source = new File(dir, "Point.java");
        Files.writeString(source.toPath(), info.toString());
        // run returns 0 on success; the generated source is the failure message.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()), info.toString());
        // A class loader over the temp directory finds the compiled Point.class.
        Class<?> type = new java.net.URLClassLoader(new java.net.URL[]{dir.toURI().toURL()}).loadClass("Point");
        assertNotNull(type.getMethod("setX", int.class));
        assertThrows(NoSuchMethodException.class, () -> type.getMethod("setLabel", String.class));
    }

    public static class Item
    {
        public String name;
        public int count;
        public Item next;
    }

    @Test
    void transformMovesFieldsBetweenMapsAndObjects()
    {
        Item item = new Item();
        // Map keys fill fields of the same name; the key next is absent, so next stays null.
        DataTransform.instance().from(Map.of("name", "pen", "count", 3), item);
        assertEquals("pen", item.name);
        assertEquals(3, item.count);
        assertNull(item.next);
        Map<String, Object> map = new HashMap<>();
        DataTransform.instance().to(item, map);
        // The null next field is left out, since the expected map holds only two keys.
        assertEquals(Map.of("name", "pen", "count", 3), map);
    }

    public interface Person
    {
        String getName();

        int getAge();

        @VerfifyNull(message = "name is null")
        @VerifyRegex(value = "^[a-z]+$", message = "lower case only")
        void setName(String name) throws DataClass.VerifyException;
    }

    @Test
    void dataClassVerifiesSetters() throws Exception
    {
        Person person = DataClass.instance(Person.class).newInstance();
        person.setName("ann");
        assertEquals("ann", person.getName());
        // "Ann1" fails the lower-case regex and throws with that annotation's message.
        assertEquals("lower case only", assertThrows(DataClass.VerifyException.class, () -> person.setName("Ann1")).getMessage());
        // null is reported with the null-check message, not the regex one.
        assertEquals("name is null", assertThrows(DataClass.VerifyException.class, () -> person.setName(null)).getMessage());
        // Rejected values leave the last accepted name in place.
        assertEquals("ann", person.getName());
        assertEquals(0, person.getAge());
        assertTrue(Set.of(person).contains(person));
    }

    @Test
    void groupsKeepValuesPerKeyInOrder()
    {
        // Keys keep first-insertion order, each holding its values in put order.
        GroupList<String, Integer> groups = new GroupList<>();
        groups.put("b", 1);
        groups.put("a", 2);
        groups.put("b", 3);
        assertEquals(List.of(1, 3), groups.get("b"));
        assertEquals("a", groups.getKey(1));
        // count gives the number of keys (2) and size the number of values (3).
        assertEquals(2, groups.count());
        assertEquals(3, groups.size());
        // Removes only the value 1 under "b", leaving 3.
        groups.remove("b", 1);
        assertEquals(List.of(3), groups.get("b"));

        ListGroup<String, Integer> list = new ListGroup<>();
        list.add("x", 1);
        list.add("x", 2);
        assertEquals(List.of(1, 2), list.get("x"));
        // A missing key returns the given default.
        assertEquals(List.of(), list.get("y", List.of()));
    }
}

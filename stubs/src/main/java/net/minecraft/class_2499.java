package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's NbtList (intermediary class_2499): an ordered list of NBT values of one type. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    @Override
    public byte getType() { return 9; }

    /** The type id of the elements, 0 while empty. */
    public byte getElementType() { return values.isEmpty() ? 0 : values.get(0).getType(); }

    /** getCompound: the compound at index, or an empty one when it is not a compound. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    @Override
    public class_2520 get(int index) { return values.get(index); }

    @Override
    public int size() { return values.size(); }

    @Override
    public class_2520 set(int index, class_2520 value) { return values.set(index, value); }

    @Override
    public void add(int index, class_2520 value) { values.add(index, value); }

    @Override
    public class_2520 remove(int index) { return values.remove(index); }
}

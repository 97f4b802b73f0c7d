package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.IntFunction;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** Stand-in for Sodium's IntegerOptionBuilder: a whole number within a range, in steps, shown through a formatter. */
public class IntegerOptionBuilder extends OptionBuilder<Integer, IntegerOptionBuilder> {
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private int step = 1;
    private IntFunction<class_2561> formatter = value -> class_2561.method_43470(String.valueOf(value));

    IntegerOptionBuilder(class_2960 id) {
        super(id);
    }

    public IntegerOptionBuilder setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(IntFunction<class_2561> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    void check(Integer value) {
        if (value < min || value > max || (value - min) % step != 0) {
            throw new IllegalArgumentException(value + " is not in " + min + ".." + max + " by " + step);
        }
    }

    @Override
    Integer parse(String text) {
        return Integer.parseInt(text.trim());
    }

    @Override
    class_2561 format(Integer value) {
        return formatter.apply(value);
    }
}

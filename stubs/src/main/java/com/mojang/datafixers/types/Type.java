// Stand-in for DataFixerUpper's Type: a data-fixer schema type (the stand-in never fixes data; always passed as null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}

// Stand-in for DataFixerUpper's Codec, the serializer type a recipe component reports.
package com.mojang.serialization;

public interface Codec<A> {
}

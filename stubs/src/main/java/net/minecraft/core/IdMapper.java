/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: the block-state id registry.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public class IdMapper {
    private final List<BlockState> states = new ArrayList<>();

    public static IdMapper ofBlocks() {
        IdMapper mapper = new IdMapper();
        for (Material material : Material.values()) {
            if (material.isBlock()) {
                mapper.states.add(new Block(material).defaultBlockState());
            }
        }
        return mapper;
    }

    public int getId(BlockState state) {
        return states.indexOf(state);
    }

    public BlockState byId(int id) {
        return id >= 0 && id < states.size() ? states.get(id) : null;
    }

    public int size() {
        return states.size();
    }
}

/*
 * Records where one mapping group's iterations start in the settings buffer and how many times
 * they repeat. The iterations lie back to back, so iteration i starts at positionOfFirstIteration
 * + i * iteration size.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

class Group {
    private final MappingGroup mappingGroup;
    private final int positionOfFirstIteration;
    private final int nbIteration;

    public Group(final MappingGroup mappingGroup, final int positionOfFirstIteration, final int nbIteration) {
        this.mappingGroup = mappingGroup;
        this.positionOfFirstIteration = positionOfFirstIteration;
        this.nbIteration = nbIteration;
    }

    public MappingGroup getMappingGroup() {
        return mappingGroup;
    }

    public int countParam(String pattern) {
        return mappingGroup.countParam(pattern);
    }

    public int getPositionOfFirstIteration() {
        return positionOfFirstIteration;
    }

    public int getNbIteration() {
        return nbIteration;
    }

    /**
     * For example, 3 iterations of 8 bytes give 24.
     */
    public int getSizeInBytes() {
        return this.getNbIteration() * this.getMappingGroup().getIterationSizeInBytes();
    }
}

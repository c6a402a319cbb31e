package kr.pridabex.data;

// Synthetic backport
public final class RadiationReport$$ExternalSyntheticBackport0 {
}

#!/bin/bash
# Writes DIR/SPECjbb.props for a run over the warehouse counts FIRST to LAST, each with RAMPUP
# seconds of ramp-up and MEASURE seconds of measurement.
# Usage: prepare.sh DIR FIRST LAST RAMPUP MEASURE
cat > "$1/SPECjbb.props" <<PROPS
input.starting_number_warehouses=$2
input.ending_number_warehouses=$3
input.ramp_up_seconds=$4
input.measurement_seconds=$5
PROPS

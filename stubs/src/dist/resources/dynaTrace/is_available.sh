#!/bin/bash
# Stand-in for dynaTrace's availability check (stubs/): the stand-in workload needs only java.
command -v java > /dev/null
